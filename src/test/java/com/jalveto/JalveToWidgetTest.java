/*
 * Checks how JalveToWidget renders VPN state and how its monitor service follows the VPN network.
 * State lives in the SharedPreferences named after the package, under KEY_CONNECTED, KEY_IP and
 * KEY_COUNTRY, and each path that changes it must redraw every widget. assertWidget idles the main
 * looper before reading the status text, its colour, the country and the IP from the rendered
 * view. The tests cover saveVpnState, boot and locale broadcasts, enabling and disabling the
 * widget, and the VpnNetworkCallback that JalveToWidgetMonitor registers.
 */
package com.jalveto;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.jalveto.vpn.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;

import network.VpnNetworkCallback;

@RunWith(RobolectricTestRunner.class)
public class JalveToWidgetTest {
    final Application app = RuntimeEnvironment.getApplication();
    final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

    void assertWidget(int id, String status, int color, String country, String ip) {
        // Runs work queued on the main looper, so the view read below reflects the latest update.
        shadowOf(Looper.getMainLooper()).idle();
        View view = widgets.getViewFor(id);
        TextView statusView = view.findViewById(R.id.widget_status);
        assertEquals(status, statusView.getText().toString());
        assertEquals(color, statusView.getCurrentTextColor());
        assertEquals(country, ((TextView) view.findViewById(R.id.widget_country)).getText().toString());
        assertEquals(ip, ((TextView) view.findViewById(R.id.widget_ip)).getText().toString());
    }

    void storeState(boolean connected, String ip, String country) {
        // commit writes synchronously, so the values are in place before the broadcast that reads
        // them.
        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit().putBoolean(JalveToWidget.KEY_CONNECTED, connected)
                .putString(JalveToWidget.KEY_IP, ip).putString(JalveToWidget.KEY_COUNTRY, country).commit();
    }

    String nextStarted() {
        Intent intent = shadowOf(app).getNextStartedService();
        // Returns the class name of the next started service, or null when none is queued.
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void widgetShowsStateSavedBySaveVpnState() {
        int id = widgets.createWidget(JalveToWidget.class, R.layout.widget_jalveto);
        // A fresh widget shows the disconnected status with "--" placeholders; colours are
        // compared as ARGB ints with full alpha.
        assertWidget(id, "Disconnected", 0xFF5A6A85, "--", "--");
        JalveToWidget.saveVpnState(app, true, "203.0.113.7", "DE");
        assertWidget(id, "Connected", 0xFF00E676, "DE", "203.0.113.7");
        // Null IP and country fall back to the placeholder.
        JalveToWidget.saveVpnState(app, false, null, null);
        assertWidget(id, "Disconnected", 0xFF5A6A85, "--", "--");
    }

    @Test
    public void bootRefreshesAndStartsMonitorLocaleOnlyRefreshes() {
        int id = widgets.createWidget(JalveToWidget.class, R.layout.widget_jalveto);
        // Forgets services started while the widget was created, so nextStarted sees only the one
        // the boot broadcast starts.
        shadowOf(app).clearStartedServices();
        storeState(true, "198.51.100.2", "JP");
        // Boot redraws from the stored state and starts the monitor.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertWidget(id, "Connected", 0xFF00E676, "JP", "198.51.100.2");
        assertEquals(JalveToWidgetMonitor.class.getName(), nextStarted());
        storeState(false, "", "FR");
        app.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        // An empty IP shows the placeholder while a stored country is shown even when
        // disconnected; the locale change starts no service.
        assertWidget(id, "Disconnected", 0xFF5A6A85, "FR", "--");
        assertNull(nextStarted());
    }

    @Test
    public void monitorStartsWithFirstWidgetAndStopsWithLast() {
        // Enabled and disabled go straight to onReceive: the first widget starts the monitor and
        // the last stops it, with no second start.
        new JalveToWidget().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
        assertEquals(JalveToWidgetMonitor.class.getName(), nextStarted());
        assertNull(shadowOf(app).getNextStoppedService());
        new JalveToWidget().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        assertEquals(JalveToWidgetMonitor.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertNull(nextStarted());
    }

    @Test
    public void vpnCallbackMovesWidgetKeepingNodeUntilMonitorDestroyed() {
        int id = widgets.createWidget(JalveToWidget.class, R.layout.widget_jalveto);
        // Stored as disconnected but with a node, so the callback's effect on the status can be
        // told apart from the kept IP and country.
        storeState(false, "192.0.2.9", "NL");
        ServiceController<JalveToWidgetMonitor> controller = Robolectric.buildService(JalveToWidgetMonitor.class).create();
        ShadowConnectivityManager connectivity = shadowOf(app.getSystemService(ConnectivityManager.class));
        var callbacks = connectivity.getNetworkCallbacks();
        // Creating the monitor registers exactly one network callback.
        assertEquals(1, callbacks.size());
        VpnNetworkCallback callback = (VpnNetworkCallback) callbacks.iterator().next();
        callback.onAvailable(ShadowNetwork.newInstance(100));
        assertWidget(id, "Connected", 0xFF00E676, "NL", "192.0.2.9");
        callback.onLost(ShadowNetwork.newInstance(100));
        // Losing the VPN network changes only the status; IP and country stay, since saveState
        // re-reads and writes them back unchanged.
        assertWidget(id, "Disconnected", 0xFF5A6A85, "NL", "192.0.2.9");
        controller.destroy();
        // Destroying the monitor unregisters its callback.
        assertTrue(connectivity.getNetworkCallbacks().isEmpty());
    }
}
