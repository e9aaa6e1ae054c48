// Stand-in for Unity Ads: no ad network here. initialize keeps the listener, and there are no ads
// to show, so it is never called.
package com.unity3d.ads;

import android.app.Activity;

public class UnityAds
{
    public enum FinishState { ERROR, SKIPPED, COMPLETED }

    public enum UnityAdsError { NOT_INITIALIZED, INITIALIZE_FAILED, INVALID_ARGUMENT }

    private static IUnityAdsListener sListener;

    public static void initialize(Activity activity, String gameId, IUnityAdsListener listener)
    {
        sListener = listener;
    }
}
