/*
 * Home-screen widget that shows VPN state, node country and IP, all read from the app's private
 * SharedPreferences. saveVpnState writes those values and sends an explicit broadcast back to this
 * provider, and onReceive then redraws every instance. Boot and locale broadcasts redraw the same
 * way, and onUpdate redraws the ids the system supplies. Adding the first instance and removing
 * the last start and stop JalveToWidgetMonitor. Every instance gets the same click intent, which
 * opens JalveToActivity.
 */
package com.jalveto;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

import com.jalveto.vpn.R;

/**
 * JalveToWidget — 桌面小组件 AppWidgetProvider
 *
 * 特性：
 * - 点击打开 JalveTo 应用
 * - 接收广播：开机、语言切换、自定义刷新
 * - VPN 状态通过 SharedPreferences 存储，saveVpnState() 写入并触发刷新
 */
public class JalveToWidget extends AppWidgetProvider {

    // ── 动作 ──────────────────────────────────────────────────────────
    static final String ACTION_WIDGET_UPDATE = "com.jalveto.vpn.WIDGET_UPDATE";

    // ── SharedPreferences ──────────────────────────────────────────
    static final String KEY_CONNECTED = "vpn_connected";
    public static final String KEY_IP = "vpn_ip";
    public static final String KEY_COUNTRY = "vpn_country";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onEnabled(Context context) {
        // 第一个小组件添加时启动监听
        JalveToWidgetMonitor.start(context);
    }

    @Override
    public void onDisabled(Context context) {
        // 所有小组件移除时停止监听
        JalveToWidgetMonitor.stop(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Called first so the base class still dispatches the standard widget broadcasts to
        // onUpdate, onEnabled and onDisabled before the extra actions below are matched.
        super.onReceive(context, intent);
        String action = intent.getAction();
        if (action == null) return;

        switch (action) {
            // ── 系统广播 ────────────────────────────────────────────
            case Intent.ACTION_BOOT_COMPLETED:
                // After a reboot the monitor is started here as well as when the first widget is
                // enabled.
                updateAllWidgets(context);
                JalveToWidgetMonitor.start(context);
                break;
            case Intent.ACTION_LOCALE_CHANGED:
                // Redrawing reloads the status and placeholder strings in the new locale.
                updateAllWidgets(context);
                break;
            // ── 自定义广播 ──────────────────────────────────────────
            case ACTION_WIDGET_UPDATE:
                updateAllWidgets(context);
                break;
            default:
                break;
        }
    }

    // =========================================================================
    // 组件更新
    // =========================================================================

    /** 更新所有小组件实例 */
    public static void updateAllWidgets(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // Returns the ids of every placed instance of this provider; with none placed the loop
        // does nothing.
        int[] ids = manager.getAppWidgetIds(
            new android.content.ComponentName(context, JalveToWidget.class));
        for (int id : ids) {
            updateWidget(context, manager, id);
        }
    }

    /** 更新单个小组件 */
    public static void updateWidget(Context context, AppWidgetManager manager, int appWidgetId) {
        // The file name is the package name, the same one saveVpnState writes to, so both methods
        // see the same values.
        SharedPreferences prefs = context.getSharedPreferences(
            context.getPackageName(), Context.MODE_PRIVATE);
        // The defaults give a disconnected state with empty IP and country, which are shown as the
        // placeholder below.
        boolean connected = prefs.getBoolean(KEY_CONNECTED, false);
        String ip = prefs.getString(KEY_IP, "");
        String country = prefs.getString(KEY_COUNTRY, "");

        RemoteViews views = new RemoteViews(context.getPackageName(),
            R.layout.widget_jalveto);

        // 状态文本
        if (connected) {
            views.setTextViewText(R.id.widget_status,
                context.getString(R.string.widget_status_connected));
            views.setTextColor(R.id.widget_status, 0xFF00E676); // 霓虹绿
        } else {
            views.setTextViewText(R.id.widget_status,
                context.getString(R.string.widget_status_disconnected));
            views.setTextColor(R.id.widget_status, 0xFF5A6A85); // 灰色
        }

        // 节点信息
        if (country == null || country.isEmpty()) {
            country = context.getString(R.string.widget_node_placeholder);
        }
        views.setTextViewText(R.id.widget_country, country);

        // An empty or null IP, like the country above, is shown as the placeholder string.
        if (ip == null || ip.isEmpty()) {
            ip = context.getString(R.string.widget_node_placeholder);
        }
        views.setTextViewText(R.id.widget_ip, ip);

        // 点击 → 打开应用
        Intent launchIntent = new Intent(context, JalveToActivity.class);
        // NEW_TASK is needed to start an activity from a non-activity context, and CLEAR_TOP with
        // SINGLE_TOP reuses an existing JalveToActivity instead of stacking a new one.
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
            | Intent.FLAG_ACTIVITY_CLEAR_TOP
            | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 and the same target mean all instances share one PendingIntent, which
        // FLAG_UPDATE_CURRENT refreshes; newer Android versions require an explicit mutability
        // flag such as FLAG_IMMUTABLE here.
        PendingIntent pendingIntent = PendingIntent.getActivity(
            context, 0, launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // 点击整个区域 + 按钮
        views.setOnClickPendingIntent(R.id.widget_btn_open, pendingIntent);
        views.setOnClickPendingIntent(R.id.widget_country, pendingIntent);
        views.setOnClickPendingIntent(R.id.widget_ip, pendingIntent);
        views.setOnClickPendingIntent(R.id.widget_app_name, pendingIntent);

        // Replaces the whole remote view for this id, so every field has to be set on each call.
        manager.updateAppWidget(appWidgetId, views);
    }

    // =========================================================================
    // SharedPreferences 状态管理
    // =========================================================================

    /** 保存 VPN 状态并触发小组件刷新 */
    public static void saveVpnState(Context context, boolean connected,
                                    String ip, String country) {
        SharedPreferences prefs = context.getSharedPreferences(
            context.getPackageName(), Context.MODE_PRIVATE);
        // Nulls are stored as empty strings, which updateWidget shows as the placeholder; apply
        // updates the in-memory values at once and writes to disk later, so the refresh sent below
        // reads the new state.
        prefs.edit()
            .putBoolean(KEY_CONNECTED, connected)
            .putString(KEY_IP, ip != null ? ip : "")
            .putString(KEY_COUNTRY, country != null ? country : "")
            .apply();

        // 触发小组件刷新
        Intent updateIntent = new Intent(context, JalveToWidget.class);
        // The explicit component target delivers this broadcast only to JalveToWidget, where
        // onReceive matches the action and redraws all instances.
        updateIntent.setAction(ACTION_WIDGET_UPDATE);
        context.sendBroadcast(updateIntent);
    }
}
