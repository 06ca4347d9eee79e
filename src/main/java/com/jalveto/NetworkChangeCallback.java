/*
 * Relays ConnectivityManager network events to libbox. On availability and on loss it asks the
 * platform to re-report the current interface through the platform's own mIfaceListener. On
 * link-property changes it sends the new interface name straight to the listener given to the
 * constructor, which may be a different object.
 */
package com.jalveto;

import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.util.Log;

import io.nekohasekai.libbox.InterfaceUpdateListener;

/**
 * Network change callback for interface monitoring
 */
public final class NetworkChangeCallback extends ConnectivityManager.NetworkCallback {
    public final PlatformInterfaceImpl platform;
    public final InterfaceUpdateListener listener;

    public NetworkChangeCallback(PlatformInterfaceImpl platform, InterfaceUpdateListener listener) {
        this.platform = platform;
        this.listener = listener;
    }

    @Override
    public final void onAvailable(Network network) {
        // Network available, forward current interface
        platform.notifyCurrentInterface(platform.mIfaceListener);
    }

    @Override
    public final void onLinkPropertiesChanged(Network network, LinkProperties linkProps) {
        // Network properties changed, update interface
        String name = linkProps.getInterfaceName();
        // Link properties without an interface name are ignored, so the listener is never handed
        // an empty name.
        if (name != null && !name.isEmpty()) {
            try {
                // A failure is logged as a warning and swallowed, so a listener error never
                // escapes the system callback.
                listener.updateDefaultInterface(name, 0, false, false);
            } catch (Exception e) {
                Log.w("PlatformInterfaceImpl", e.getMessage());
            }
        }
    }

    @Override
    public final void onLost(Network network) {
        // Network lost, forward current interface
        platform.notifyCurrentInterface(platform.mIfaceListener);
    }
}
