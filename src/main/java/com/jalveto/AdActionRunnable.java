/*
 * Runs one ad action, chosen by actionType, against a shared AdManager by reading and clearing its
 * banner view, URLs, callback and activity. Types 0 to 2 act directly on the calling thread. Any
 * other value hands off to a BannerShowRunnable on the activity's UI thread, using the manager's
 * current bannerPosition.
 */
package com.jalveto;

import android.content.Intent;

public final class AdActionRunnable implements Runnable {
    /**
     * Selects the branch in run: 0 hides the banner, 1 opens mainstreamUrl, 2 opens adultUrl and
     * grants a reward, and any other value shows the banner.
     */
    public final int actionType;
    public final AdManager adManager;

    public AdActionRunnable(AdManager adManager, int actionType) {
        this.actionType = actionType;
        this.adManager = adManager;
    }

    @Override
    public void run() {
        switch (actionType) {
            case 0:
                if (adManager.bannerView != null) {
                    android.view.ViewGroup parent =
                            (android.view.ViewGroup) adManager.bannerView.getParent();
                    // The banner is detached from its parent before the reference is dropped; a
                    // banner with no parent only has its reference cleared.
                    if (parent != null) parent.removeView(adManager.bannerView);
                    adManager.bannerView = null;
                    android.util.Log.d("JalveTo_AdManager", "SmartLink Banner hidden and removed");
                }
                break;
            case 1:
                // The callback is read once, before the link is opened, so the dismissal goes to
                // whichever callback was set when the action began.
                AdManager.AdCallback callback = adManager.callback;
                try {
                    if (!adManager.mainstreamUrl.isEmpty()) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(adManager.mainstreamUrl));
                        // FLAG_ACTIVITY_NEW_TASK lets the viewer open as a task of its own.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        adManager.activity.startActivity(intent);
                        android.util.Log.d("JalveTo_AdManager", "SmartLink Interstitial: opening " + adManager.mainstreamUrl);
                    } else {
                        android.util.Log.w("JalveTo_AdManager", "SmartLink Interstitial: mainstreamUrl is empty, skipping");
                    }
                } catch (Exception e) {
                    android.util.Log.e("JalveTo_AdManager", "SmartLink Interstitial failed: " + e.getMessage());
                }
                // Dismissal is reported whether the link opened, was skipped as empty or threw.
                if (callback != null) callback.onInterstitialDismissed();
                break;
            case 2:
                AdManager.AdCallback rewardCallback = adManager.callback;
                try {
                    if (!adManager.adultUrl.isEmpty()) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(adManager.adultUrl));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        adManager.activity.startActivity(intent);
                        android.util.Log.d("JalveTo_AdManager", "SmartLink Rewarded: opening " + adManager.adultUrl);
                    } else {
                        android.util.Log.w("JalveTo_AdManager", "SmartLink Rewarded: adultUrl is empty, skipping");
                    }
                } catch (Exception e) {
                    android.util.Log.e("JalveTo_AdManager", "SmartLink Rewarded failed: " + e.getMessage());
                }
                // A reward of 1 with type "smartlink" is reported even when the link was skipped
                // or failed, and the dismissal follows it.
                if (rewardCallback != null) rewardCallback.onRewardEarned("smartlink", 1);
                if (rewardCallback != null) rewardCallback.onRewardedDismissed();
                break;
            default:
                int position = adManager.bannerPosition;
                adManager.activity.runOnUiThread(new BannerShowRunnable(position, adManager));
                break;
        }
    }
}
