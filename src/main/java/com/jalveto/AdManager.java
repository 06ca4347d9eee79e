/*
 * Holds an activity and a callback and exposes ad-style entry points. The load methods only log.
 * The show and hide methods wrap the request in a runnable with a numeric action code and post it
 * to the activity's UI thread, and the banner call also records its position. Initialization just
 * raises a flag, and destroy queues a hide and then lowers it. Callers get nothing back from the
 * posted work, and the show methods report true at once.
 */
package com.jalveto;

import android.app.Activity;
import android.util.Log;
import android.widget.TextView;

/**
 * AdManager — SmartLink-based monetization.
 *
 * No ad SDK is initialized and nothing is preloaded; show and hide
 * requests are posted to the UI thread.
 */
public class AdManager {

    private static final String TAG = "JalveTo_AdManager";

    public final Activity activity;
    public final AdCallback callback;

    // SmartLink URLs, set through setSmartlinkUrls()
    public String mainstreamUrl = "";
    public String adultUrl = "";

    /**
     * Volatile because requestConsentAndInitialize and destroy may write it on one thread while it
     * is read on another.
     */
    public volatile boolean initialized = false;

    // Banner TextView
    public TextView bannerView;
    // Last position passed to showBannerInRect()
    public int bannerPosition = 0;

    // Callback interface — implemented by JNI bridge
    public interface AdCallback {
        void onRewardEarned(String adUnitId, int rewardAmount);
        void onRewardedDismissed();
        void onInterstitialDismissed();
        void onBannerLoaded();
        void onBannerFailed(int errorCode);
        void onAdFailedToLoad(String adUnitId, int errorCode);
    }

    public AdManager(Activity activity, AdCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    // ═══════════════════════════════════════════════════════════════════════
    // SmartLink URL configuration
    // ═══════════════════════════════════════════════════════════════════════

    public void setSmartlinkUrls(String mainstream, String adult) {
        // Null arguments become empty strings, so values set through this method are never null.
        this.mainstreamUrl = mainstream != null ? mainstream : "";
        this.adultUrl = adult != null ? adult : "";
        Log.d(TAG, "setSmartlinkUrls: mainstream=" + mainstreamUrl + " adult=" + adultUrl);
    }

    // ═══════════════════════════════════════════════════════════════════════
    // Initialization
    // ═══════════════════════════════════════════════════════════════════════

    public void requestConsentAndInitialize() {
        // SmartLink mode: no SDK initialization needed. Immediately ready.
        initialized = true;
        Log.d(TAG, "SmartLink mode: initialization complete immediately");
    }

    // ═══════════════════════════════════════════════════════════════════════
    // Interstitial
    // ═══════════════════════════════════════════════════════════════════════

    /**
     * SmartLink mode: nothing to preload.
     */
    public void loadInterstitial() {
        Log.d(TAG, "loadInterstitial: SmartLink mode, no preload needed");
    }

    public boolean showInterstitial() {
        // Action code 1 goes to the runnable; the true returned below only means the request was
        // posted, because the runnable runs later on the UI thread.
        activity.runOnUiThread(new AdActionRunnable(this, 1));
        return true;
    }

    // ═══════════════════════════════════════════════════════════════════════
    // Rewarded
    // ═══════════════════════════════════════════════════════════════════════

    public void loadRewarded() {
        Log.d(TAG, "loadRewarded: SmartLink mode, no preload needed");
    }

    public boolean showRewarded() {
        // Same posting pattern with action code 2, so the result again says nothing about what the
        // runnable did.
        activity.runOnUiThread(new AdActionRunnable(this, 2));
        return true;
    }

    // ═══════════════════════════════════════════════════════════════════════
    // Banner
    // ═══════════════════════════════════════════════════════════════════════

    public void showBannerInRect(final int position) {
        // Stored on the calling thread before posting, so the field already holds the latest
        // request while its runnable is still queued.
        this.bannerPosition = position;
        activity.runOnUiThread(new BannerShowRunnable(position, this));
    }

    public void hideBanner() {
        activity.runOnUiThread(new AdActionRunnable(this, 0));
    }

    public void destroy() {
        // The hide is only queued, so initialized is cleared below before the banner is actually
        // hidden on the UI thread.
        hideBanner();
        initialized = false;
        Log.d(TAG, "AdManager destroyed");
    }
}
