// Stand-in for the Unity Ads SDK. No ad network is here: initialize keeps the listener, a placement is
// ready once initialized, and show plays a stand-in ad at once (start, then finish COMPLETED).
package com.unity3d.ads;

import android.app.Activity;
import android.util.Log;

public final class UnityAds {
    public enum FinishState { SKIPPED, COMPLETED }

    public enum UnityAdsError { INTERNAL_ERROR }

    private static IUnityAdsListener listener;

    private UnityAds() {}

    public static void initialize(Activity activity, String gameId, IUnityAdsListener listener, boolean testMode) {
        UnityAds.listener = listener;
        Log.i("UnityAds", "initialize gameId=" + gameId + " testMode=" + testMode);
    }

    public static boolean isReady(String placementId) {
        // placementId is ignored; Unity Ads answers per placement.
        return listener != null;
    }

    public static void show(Activity activity, String placementId) {
        listener.onUnityAdsStart(placementId);
        listener.onUnityAdsFinish(placementId, FinishState.COMPLETED);
    }
}
