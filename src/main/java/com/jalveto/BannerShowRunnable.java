package com.jalveto;

import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Shows the SmartLink banner on the UI thread: created once, at the top of the activity's content
 * for position 0 and at the bottom otherwise, then reported loaded to the callback.
 */
public final class BannerShowRunnable implements Runnable {
    public final int position;
    public final AdManager manager;

    public BannerShowRunnable(int position, AdManager manager) {
        this.position = position;
        this.manager = manager;
    }

    @Override
    public final void run() {
        if (manager.bannerView == null) {
            TextView banner = new TextView(manager.activity);
            banner.setText("Sponsored");
            banner.setOnClickListener(new BannerClickListener(manager));
            ViewGroup content = manager.activity.findViewById(android.R.id.content);
            content.addView(banner, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    position == 0 ? Gravity.TOP : Gravity.BOTTOM));
            manager.bannerView = banner;
        }
        if (manager.callback != null) manager.callback.onBannerLoaded();
    }
}
