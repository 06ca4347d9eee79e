/*
 * Click handler for a banner that opens manager.mainstreamUrl through an ACTION_VIEW intent. It
 * skips the click with a warning when the URL is empty. Any exception, including one from a null
 * URL, is logged and not rethrown.
 */
package com.jalveto;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;

public final class BannerClickListener implements View.OnClickListener {
    public final AdManager manager;

    public BannerClickListener(AdManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onClick(View v) {
        try {
            if (manager.mainstreamUrl.isEmpty()) {
                Log.w("JalveTo_AdManager", "SmartLink Banner click: mainstreamUrl is empty, skipping");
                return;
            }

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(manager.mainstreamUrl));
            // FLAG_ACTIVITY_NEW_TASK launches the viewer in its own task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            manager.activity.startActivity(intent);
            Log.d("JalveTo_AdManager", "SmartLink Banner clicked, opening: " + manager.mainstreamUrl);
        } catch (Exception e) {
            Log.e("JalveTo_AdManager", "SmartLink Banner click failed: " + e.getMessage());
        }
    }
}
