/*
 * Adapts the ad callback interface to native code: each of the six callback methods passes its
 * arguments unchanged to a matching static native method, with no state, filtering or thread
 * switching.
 */
package com.jalveto;

/**
 * JNI bridge — forwards AdManager callbacks to native code.
 *
 * Each callback calls the matching static native method declared below.
 */
public class AdBridgeJni implements AdManager.AdCallback {

    /**
     * These natives must be bound in the loaded native library; an unbound one throws
     * UnsatisfiedLinkError only when its callback first fires, on whichever thread fired it.
     */
    private static native void nativeOnRewardEarned(String adUnitId, int amount);
    private static native void nativeOnRewardedDismissed();
    private static native void nativeOnInterstitialDismissed();
    private static native void nativeOnBannerLoaded();
    private static native void nativeOnBannerFailed(int errorCode);
    private static native void nativeOnAdFailedToLoad(String adUnitId, int errorCode);

    @Override public void onRewardEarned(String adUnitId, int amount) { nativeOnRewardEarned(adUnitId, amount); }
    @Override public void onRewardedDismissed() { nativeOnRewardedDismissed(); }
    @Override public void onInterstitialDismissed() { nativeOnInterstitialDismissed(); }
    @Override public void onBannerLoaded() { nativeOnBannerLoaded(); }
    @Override public void onBannerFailed(int errorCode) { nativeOnBannerFailed(errorCode); }
    @Override public void onAdFailedToLoad(String adUnitId, int errorCode) { nativeOnAdFailedToLoad(adUnitId, errorCode); }
}
