/*
 * Keeps one activity's banner and interstitial ads in static fields, so onCreate must run before
 * the show and hide calls do anything, and onDestroy clears what they rely on. The public calls
 * can come from any thread: each checks the state, then posts a Runnable to the UI thread, and
 * that Runnable checks again. The banner is hidden by detaching it from its parent layout and
 * shown by attaching it again with a slide-down animation. After each interstitial is closed, a
 * new one is loaded so the next show has one ready.
 */
package com.telvavan.tankhero;

import android.app.Activity;
import android.graphics.Color;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class AdDriver
{
    /**
     * Set by onCreate and cleared by onDestroy; while it is null every public call and Runnable
     * does nothing.
     */
    private static Activity mActivity = null;
    private static AdView mAdView;
    private static InterstitialAd mInterstitialAd;
    private static AdListener mBannerAdListener = new BannerAdListener();
    private static AdListener mInterstitialAdListener = new InterstitialAdListener();
    private static TranslateAnimation mAdShowAnimator;
    private static TranslateAnimation mAdHideAnimator;
    private static FrameLayout mParentLayout;

    /**
     * A zero adView skips the banner and a null adUnitID skips the interstitial; the banner's
     * parent must be a FrameLayout or the cast throws ClassCastException.
     */
    public static void onCreate(Activity activity, int adView, String adUnitID)
    {
        mActivity = activity;

        // ------- Banner ad ---------
        if (adView != 0)
        {
            mAdView = activity.findViewById(adView);

            // Saved before hideBannerHelper detaches the view, because getParent returns null
            // after removal and the layout could not be found again.
            mParentLayout = (FrameLayout)mAdView.getParent();

            // Y goes from -1 to 0 of the view's own height: a 50 px banner starts 50 px above its
            // place and slides down to it over 500 ms.
            mAdShowAnimator = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0.0f,   // From X
                    Animation.RELATIVE_TO_SELF, 0.0f,   // To X
                    Animation.RELATIVE_TO_SELF, -1.0f,  // From Y
                    Animation.RELATIVE_TO_SELF, 0.0f    // To Y
            );
            mAdShowAnimator.setDuration(500);
            // fillAfter keeps the banner at the animation's end position once it finishes.
            mAdShowAnimator.setFillAfter(true);

            mAdHideAnimator = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0.0f,   // From X
                    Animation.RELATIVE_TO_SELF, 0.0f,   // To X
                    Animation.RELATIVE_TO_SELF, 0.0f,  // From Y
                    Animation.RELATIVE_TO_SELF, -1.0f   // To Y
            );
            mAdHideAnimator.setDuration(500);
            mAdHideAnimator.setFillAfter(true);

            mAdView.setBackgroundColor(Color.TRANSPARENT);

            mAdView.setAdListener(mBannerAdListener);
            // Detached before loading, so the banner stays out of the layout until showBanner is
            // called.
            hideBannerHelper();
            mAdView.loadAd(new AdRequest.Builder().build());
        }

        // ------- Interstitial ad ---------
        if (adUnitID != null)
        {
            mInterstitialAd = new InterstitialAd(activity);
            mInterstitialAd.setAdUnitId(adUnitID);
            mInterstitialAd.setAdListener(mInterstitialAdListener);
            mInterstitialAd.loadAd(new AdRequest.Builder().build());
        }
    }

    public static void onDestroy()
    {
        // The animations are kept, so a later onCreate replaces them. The banner is destroyed and
        // the parent dropped, so neither keeps the destroyed activity's views.
        mActivity = null;
        if (mAdView != null)
        {
            mAdView.destroy();
        }
        mAdView = null;
        mParentLayout = null;
        mInterstitialAd = null;
    }

    public static void showBanner()
    {
        if (mActivity == null || mAdView == null)
        {
            return;
        }

        mActivity.runOnUiThread(new RunShowBanner());
    }

    public static void hideBanner()
    {
        if (mActivity == null || mAdView == null)
        {
            return;
        }

        mActivity.runOnUiThread(new RunHideBanner());
    }

    public static void showInterstitial()
    {
        if (mActivity == null || mInterstitialAd == null)
        {
            return;
        }

        mActivity.runOnUiThread(new RunShowInterstitial());
    }

    static class RunShowBanner implements Runnable
    {
        public void run()
        {
            // Checked again on the UI thread, because onDestroy may run between posting and
            // running.
            if (mActivity != null && mAdView != null)
            {
                showBannerHelper();
            }
        }
    }

    static class RunHideBanner implements Runnable
    {
        public void run()
        {
            if (mActivity != null && mAdView != null)
            {
                hideBannerHelper();
            }
        }
    }

    static class RunShowInterstitial implements Runnable
    {
        public void run()
        {
            if (mActivity != null && mInterstitialAd != null)
            {
                // If no ad has loaded yet the request is dropped, not queued.
                if (mInterstitialAd.isLoaded())
                {
                    mInterstitialAd.show();
                }
            }
        }
    }

    private static void hideBannerHelper()
    {
        // Removes the view only while it is still a child of the saved layout, so repeated hides
        // do nothing.
        if (mAdView.getParent() == mParentLayout)
        {
            mParentLayout.removeView(mAdView);
        }
    }

    private static void showBannerHelper()
    {
        // Attaches only when detached, because addView throws IllegalStateException for a view
        // that already has a parent; the animation replays on every call.
        if (mAdView.getParent() != mParentLayout)
        {
            mParentLayout.addView(mAdView);
        }

        mAdView.startAnimation(mAdShowAnimator);
    }

    /**
     * Both callbacks are empty, so a failed banner load is not retried.
     */
    static class BannerAdListener extends AdListener
    {
        @Override
        public void onAdLoaded()
        {
        }

        @Override
        public void onAdFailedToLoad(int errorCode)
        {
        }
    }

    static class InterstitialAdListener extends AdListener
    {
        @Override
        public void onAdLoaded()
        {
        }

        @Override
        public void onAdFailedToLoad(int errorCode)
        {
        }

        @Override
        public void onAdClosed()
        {
            // Starts a new load once an ad is closed, so the next showInterstitial can find one
            // loaded; skipped after onDestroy.
            if (mActivity != null && mInterstitialAd != null)
            {
                mInterstitialAd.loadAd(new AdRequest.Builder().build());
            }
        }
    }
}
