/*
 * Keeps a start-only service alive that watches VPN-transport networks through a
 * VpnNetworkCallback. onCreate registers the callback with ConnectivityManager and onDestroy
 * unregisters it. The static start and stop methods are the entry points for other code.
 */
package com.jalveto;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.IBinder;
import android.util.Log;

import network.VpnNetworkCallback;

public class JalveToWidgetMonitor extends Service {
    private static final String TAG = "WidgetMonitor";
    public ConnectivityManager connectivityManager;
    public VpnNetworkCallback networkCallback;

    public static void start(Context context) {
        Intent intent = new Intent(context, JalveToWidgetMonitor.class);
        try {
            // The exception is caught and logged, so a refused start (such as Android's rejection
            // of background starts on newer versions) does not reach the caller.
            context.startService(intent);
        } catch (Exception e) {
            Log.w(TAG, "start: failed to start service: " + e.getMessage());
        }
    }

    public static void stop(Context context) {
        context.stopService(new Intent(context, JalveToWidgetMonitor.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed, and that
        // recreation registers the callback again through onCreate.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes the service start-only, so it cannot be bound.
        return null;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        registerVpnCallback();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterVpnCallback();
    }

    private void registerVpnCallback() {
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            Log.w(TAG, "registerVpnCallback: ConnectivityManager is null");
            return;
        }
        // A default NetworkRequest carries NOT_VPN, so that capability is removed; without this,
        // no VPN network would match the TRANSPORT_VPN filter.
        NetworkRequest vpnRequest = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_VPN)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                .build();
        networkCallback = new VpnNetworkCallback(this);
        try {
            connectivityManager.registerNetworkCallback(vpnRequest, networkCallback);
        } catch (Exception e) {
            Log.w(TAG, "registerVpnCallback: failed: " + e.getMessage());
            // Cleared so that unregisterVpnCallback skips a callback that was never registered.
            networkCallback = null;
        }
    }

    private void unregisterVpnCallback() {
        if (connectivityManager != null && networkCallback != null) {
            try {
                connectivityManager.unregisterNetworkCallback(networkCallback);
            } catch (Exception e) {
                Log.w(TAG, "unregisterVpnCallback: " + e.getMessage());
            }
            // Nulled after unregistering, so a second call does nothing.
            networkCallback = null;
        }
    }

}
