package network;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;

import com.jalveto.JalveToWidget;
import com.jalveto.JalveToWidgetMonitor;

/**
 * The VPN-transport callback that JalveToWidgetMonitor holds: a VPN network coming up marks the
 * widget connected, one going away marks it disconnected. The stored node IP and country are kept.
 */
public final class VpnNetworkCallback extends ConnectivityManager.NetworkCallback {
    public final JalveToWidgetMonitor monitor;

    public VpnNetworkCallback(JalveToWidgetMonitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public final void onAvailable(Network network) {
        saveState(true);
    }

    @Override
    public final void onLost(Network network) {
        saveState(false);
    }

    private void saveState(boolean connected) {
        SharedPreferences prefs = monitor.getSharedPreferences(
                monitor.getPackageName(), Context.MODE_PRIVATE);
        JalveToWidget.saveVpnState(monitor, connected,
                prefs.getString(JalveToWidget.KEY_IP, ""),
                prefs.getString(JalveToWidget.KEY_COUNTRY, ""));
    }
}
