/*
 * Prepares a sing-box JSON config and asks SingBoxService to start or stop. connect rewrites the
 * config so the core uses a fixed outbound interface found by detectActiveInterface, then sends
 * the result in an ACTION_START intent. disconnect reports SB_DISCONNECTING through VpnBridge
 * before it sends ACTION_STOP.
 */
package com.jalveto;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.VpnService;
import android.util.Log;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

public class SingBoxBridge {
    private static final String TAG = "SingBoxBridge";

    /**
     * Returns -1 for an empty config or a failed service start, -2 when VpnService.prepare reports
     * that the user has not yet granted VPN permission, and 0 once the start intent is sent; 0
     * does not mean the tunnel is up.
     */
    public static int connect(android.content.Context context, String configJson) {
        if (configJson.isEmpty()) {
            Log.e(TAG, "connect: configJson is empty");
            return -1;
        }

        Intent vpnIntent = VpnService.prepare(context);
        if (vpnIntent != null) {
            // The consent intent is not launched here, so the caller must handle -2.
            return -2;
        }

        // Resolved before the service starts, from the network that is active when connect is
        // called.
        String activeInterface = detectActiveInterface(context);

        // 强制注入 auto_detect_interface: false
        String processedConfig = configJson.replaceAll(
                "\"auto_detect_interface\"\\s*:\\s*(true|false)",
                "\"auto_detect_interface\": false"
        );
        // 确保 default_interface 已注入：已存在则替换，否则追加到 auto_detect_interface 之后
        if (!processedConfig.contains("\"default_interface\"")) {
            // Example: {"auto_detect_interface":true} becomes "auto_detect_interface": false
            // followed by a new line "default_interface": "wlan0". If the config has no
            // auto_detect_interface key, both rewrites leave it unchanged.
            processedConfig = processedConfig.replace(
                    "\"auto_detect_interface\": false",
                    "\"auto_detect_interface\": false,\n    \"default_interface\": \"" + activeInterface + "\""
            );
        } else {
            // Any existing default_interface string value is overwritten with the detected name.
            processedConfig = processedConfig.replaceAll(
                    "\"default_interface\"\\s*:\\s*\"[^\"]*\"",
                    "\"default_interface\": \"" + activeInterface + "\""
            );
        }

        try {
            Intent intent = new Intent(context, SingBoxService.class);
            intent.setAction(SingBoxService.ACTION_START);
            intent.putExtra(SingBoxService.EXTRA_CONFIG_JSON, processedConfig);
            context.startService(intent);
            return 0;
        } catch (Exception e) {
            Log.e(TAG, "connect: failed: " + e.getMessage(), e);
            return -1;
        }
    }

    public static void disconnect(android.content.Context context) {
        // 立即通知 UI 进入 DISCONNECTING 状态
        VpnBridge.notifyNativeState("SB_DISCONNECTING");
        try {
            Intent intent = new Intent(context, SingBoxService.class);
            intent.setAction(SingBoxService.ACTION_STOP);
            context.startService(intent);
        } catch (Exception e) {
            Log.e(TAG, "disconnect: " + e.getMessage(), e);
            // If the stop intent cannot be sent, the UI is moved straight to SB_DISCONNECTED so it
            // does not stay in the disconnecting state.
            VpnBridge.notifyNativeState("SB_DISCONNECTED");
        }
    }

    /**
     * Tries the active network's interface from ConnectivityManager first, then scans interfaces
     * that are up and not loopback, and falls back to "wlan0" when both find nothing.
     */
    private static String detectActiveInterface(android.content.Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                Network activeNetwork = cm.getActiveNetwork();
                if (activeNetwork != null) {
                    LinkProperties lp = cm.getLinkProperties(activeNetwork);
                    if (lp != null && lp.getInterfaceName() != null && !lp.getInterfaceName().isEmpty()) {
                        return lp.getInterfaceName();
                    }
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "detectActiveInterface CM failed: " + e.getMessage());
        }

        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface iface : interfaces) {
                if (!iface.isUp() || iface.isLoopback()) continue;
                String name = iface.getName();
                // Tunnel, VPN and virtual names are skipped, and only names with the listed Wi-Fi,
                // mobile or Ethernet prefixes are returned; for example "rmnet_data0" is returned,
                // while "tun0" and any unlisted name are passed over.
                if (name.startsWith("tun") || name.startsWith("vpn") || name.startsWith("lo") || name.startsWith("dummy") || name.startsWith("p2p") || name.startsWith("sit")) continue;
                if (name.startsWith("wlan") || name.startsWith("wifi") || name.startsWith("rmnet") || name.startsWith("ccmni") || name.startsWith("eth")) return name;
            }
        } catch (Exception e) {
            Log.w(TAG, "detectActiveInterface NI scan failed: " + e.getMessage());
        }

        Log.w(TAG, "detectActiveInterface: fallback to wlan0");
        return "wlan0";
    }
}
