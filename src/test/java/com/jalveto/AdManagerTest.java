/*
 * Drives AdManager against a JalveToActivity built by Robolectric, checking that interstitial,
 * rewarded and banner ads open their configured URLs through ACTION_VIEW intents and report back
 * to the native side. Native callbacks are read from the JalveToNative log tag through
 * JalveToActivityTest.nativeLines, so setUp clears the log and drains the activities started
 * during launch before each test. Banner placement is judged by the view's parent and the gravity
 * of its FrameLayout layout parameters.
 */
package com.jalveto;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {
    JalveToActivity activity;
    AdManager manager;
    ViewGroup content;

    @Before
    public void setUp() {
        // The bridge instance is static, so it is reset to keep one test's activity from leaking
        // into the next.
        VpnBridge.instance = null;
        activity = Robolectric.buildActivity(JalveToActivity.class).setup().get();
        manager = new AdManager(activity, new AdBridgeJni());
        content = activity.findViewById(android.R.id.content);
        // Empties the queue of activities started during setup, so assertOpened sees only the
        // intents a test causes.
        while (shadowOf(activity).getNextStartedActivity() != null) {}
        ShadowLog.clear();
    }

    void assertOpened(String url) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
        // The view intent must carry FLAG_ACTIVITY_NEW_TASK.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    void assertBannerAt(int gravity) {
        assertSame(content, manager.bannerView.getParent());
        assertEquals(gravity, ((FrameLayout.LayoutParams) manager.bannerView.getLayoutParams()).gravity);
    }

    @Test
    public void interstitialAndRewardedOpenTheirUrlThenReport() {
        manager.setSmartlinkUrls("https://main.example/s?z=1", "https://adult.example/s?z=2");
        assertTrue(manager.showInterstitial());
        assertOpened("https://main.example/s?z=1");
        assertEquals("nativeOnInterstitialDismissed\n", JalveToActivityTest.nativeLines());
        ShadowLog.clear();
        assertTrue(manager.showRewarded());
        assertOpened("https://adult.example/s?z=2");
        // The interstitial opens the first URL and the rewarded ad the second; the rewarded flow
        // logs its reward line before its dismissal line.
        assertEquals("nativeOnRewardEarned smartlink 1\nnativeOnRewardedDismissed\n", JalveToActivityTest.nativeLines());
    }

    @Test
    public void emptyUrlsOpenNothingButAdsStillComplete() {
        // A null and an empty URL both lead to no started activity, yet each ad still reports to
        // native in the usual order, and the banner click opens nothing.
        manager.setSmartlinkUrls(null, "");
        manager.showInterstitial();
        manager.showRewarded();
        manager.showBannerInRect(0);
        manager.bannerView.performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("nativeOnInterstitialDismissed\nnativeOnRewardEarned smartlink 1\nnativeOnRewardedDismissed\nnativeOnBannerLoaded\n",
                JalveToActivityTest.nativeLines());
    }

    @Test
    public void bannerShownOnceAtTopAndClickOpensMainstreamUrl() {
        manager.setSmartlinkUrls("https://main.example/b", "https://adult.example/b");
        int children = content.getChildCount();
        manager.showBannerInRect(0);
        assertBannerAt(Gravity.TOP);
        assertEquals("nativeOnBannerLoaded\n", JalveToActivityTest.nativeLines());
        Object banner = manager.bannerView;
        // A second show while a banner exists keeps the same view, so the content gains only one
        // child overall.
        manager.showBannerInRect(0);
        assertSame(banner, manager.bannerView);
        assertEquals(children + 1, content.getChildCount());
        // A banner click opens the first of the two URLs.
        manager.bannerView.performClick();
        assertOpened("https://main.example/b");
    }

    @Test
    public void bannerAtBottomHiddenAndDestroyedRemovesIt() {
        int children = content.getChildCount();
        // Position 1 places the banner at the bottom and 0 at the top; hideBanner and destroy each
        // remove it from the content and null bannerView, and destroy also leaves initialized
        // false.
        manager.requestConsentAndInitialize();
        manager.showBannerInRect(1);
        assertBannerAt(Gravity.BOTTOM);
        manager.hideBanner();
        assertNull(manager.bannerView);
        assertEquals(children, content.getChildCount());
        manager.showBannerInRect(0);
        assertBannerAt(Gravity.TOP);
        manager.destroy();
        assertNull(manager.bannerView);
        assertEquals(children, content.getChildCount());
        assertFalse(manager.initialized);
    }
}
