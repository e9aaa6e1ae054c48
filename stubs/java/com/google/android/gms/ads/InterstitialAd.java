// Stand-in for Google Mobile Ads' interstitial: no ad network here. loadAd marks it loaded and
// reports so, and show() clears it and reports it closed, as a viewer closing it would.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd
{
    private AdListener mAdListener;
    private boolean mLoaded = false;

    public InterstitialAd(Context context)
    {
    }

    public void setAdUnitId(String adUnitId)
    {
    }

    public void setAdListener(AdListener listener)
    {
        mAdListener = listener;
    }

    public void loadAd(AdRequest request)
    {
        Log.i("Ads", "interstitial loadAd");
        mLoaded = true;
        if (mAdListener != null)
        {
            mAdListener.onAdLoaded();
        }
    }

    public boolean isLoaded()
    {
        return mLoaded;
    }

    /**
     * Closes at once; the real interstitial closes when dismissed.
     */
    public void show()
    {
        Log.i("Ads", "interstitial show");
        mLoaded = false;
        if (mAdListener != null)
        {
            mAdListener.onAdClosed();
        }
    }
}
