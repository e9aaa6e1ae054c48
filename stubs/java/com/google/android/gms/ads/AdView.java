// Stand-in for Google Mobile Ads' banner view: no ad network here. It draws a plain solid bar in
// the banner's place, and each loadAd reports loaded to its listener.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class AdView extends View
{
    private static final int BAR_COLOR = Color.rgb(40, 90, 160);

    private AdListener mAdListener;

    public AdView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void setAdListener(AdListener listener)
    {
        mAdListener = listener;
    }

    /**
     * Reports loaded inside this call; Google's AdView reports it asynchronously.
     */
    public void loadAd(AdRequest request)
    {
        Log.i("Ads", "banner loadAd");
        if (mAdListener != null)
        {
            mAdListener.onAdLoaded();
        }
    }

    public void destroy()
    {
        mAdListener = null;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // The background is cleared by AdDriver, so the bar is drawn here.
        canvas.drawColor(BAR_COLOR);
    }
}
