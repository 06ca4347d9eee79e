/*
 * Connects the app's native layer to the OpenVPN library. A single instance, created by init,
 * listens to VpnStatus state changes and forwards every state string to the native
 * onVpnStateChanged; SingBoxService reaches the same channel through notifyNativeState. connect
 * turns .ovpn text into a temporary VpnProfile with fixed custom options and starts OpenVPNService
 * for it. disconnect reports DISCONNECTING at once and leaves the teardown to doForceStop on a
 * single worker thread. The connecting and disconnecting flags reject connect calls that overlap a
 * connect or teardown already in progress.
 */
package com.jalveto;

import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ConfigParser;
import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.LogItem;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;

import java.io.StringReader;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import connection.VpnServiceConnection;

public class VpnBridge implements VpnStatus.StateListener, VpnStatus.LogListener {
    private static final String TAG = "VpnBridge";
    /**
     * A static singleton; while it is null, connect returns -1, disconnect returns, and
     * notifyNativeState only logs.
     */
    public static VpnBridge instance;
    public final Context context;
    public boolean serviceBound = false;

    // 状态防抖标志
    public boolean connecting = false;
    /**
     * connecting and disconnecting reject overlapping connect calls. updateState clears connecting
     * on DISCONNECTED or NOPROCESS; disconnecting lasts until doForceStop's teardown ends.
     */
    public boolean disconnecting = false;
    // 当前协议类型
    public String currentProtocol = "";


    // 单线程执行器：异步执行断开操作
    public final ExecutorService executor = Executors.newSingleThreadExecutor(new WorkerThreadFactory());

    // 主线程 Handler：用于在主线程解绑服务和延迟通知状态
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Holds the temporary profile from the latest connect; doForceStop removes it from
     * ProfileManager and clears it.
     */
    public VpnProfile currentProfile;

    public final VpnServiceConnection serviceConnection = new VpnServiceConnection(this);

    public VpnBridge(Context context) {
        this.context = context;
        VpnStatus.addStateListener(this);
        VpnStatus.addLogListener(this);
        // serviceBound is still false at this point, so construction always binds to
        // OpenVPNService with BIND_AUTO_CREATE.
        if (!serviceBound) {
            Intent intent = new Intent(context, OpenVPNService.class);
            intent.setAction("de.blinkt.openvpn.START_SERVICE");
            context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    public static void init(Context context) {
        if (instance == null) {
            // The application context is kept so the singleton does not hold an Activity; later
            // calls to init are ignored.
            instance = new VpnBridge(context.getApplicationContext());
        }
    }

    // 使用 .ovpn 内容建立连接
    public static int connect(String ovpnContent) {
        // Returns -1 when not initialised, when busy, or on a parse or start failure, -2 when VPN
        // permission still needs user consent, and 0 once the service is started; the outcome
        // arrives later through updateState.
        if (instance == null) { Log.e(TAG, "not initialized"); return -1; }

        if (instance.connecting) { Log.w(TAG, "doConnect: already connecting, ignored"); return -1; }
        if (instance.disconnecting) { Log.w(TAG, "doConnect: disconnecting in progress, ignored"); return -1; }
        Intent intent = VpnService.prepare(instance.context);
        if (intent != null) { return -2; }

        // Set before parsing so that a second connect is rejected; the catch below clears it, and
        // otherwise updateState does.
        instance.connecting = true;
        try {
            // 从 ovpn 内容中提取协议（在修改 profile 之前解析）
            instance.extractProtocol(ovpnContent);

            // 首先标准化换行符为 \n
            String normalizedOvpn = ovpnContent.replace("\r\n", "\n").replace("\r", "\n");
            
            // 使用 ConfigParser 解析标准配置
            String profileContent = normalizedOvpn + "\nresolv-retry infinite\n";

            // Line endings were normalised first, so "remote host 1194\r\n" reaches the parser as
            // "remote host 1194\n".
            ConfigParser cp = new ConfigParser();
            cp.parseConfig(new StringReader(profileContent));

            instance.currentProfile = cp.convertProfile();
            instance.currentProfile.mName = "JalveTo_Node";
            // 使用自定义配置选项
            instance.currentProfile.mUseCustomConfig = true;
            // Applied as custom options on top of the parsed profile: the pull-filter lines drop
            // server-pushed ping, compression and IPv6 settings, and ping 10 with ping-restart 120
            // replace the pushed ping values.
            instance.currentProfile.mCustomConfigOptions = 
                "verb 3\n" +
                "data-ciphers AES-256-GCM:AES-128-GCM:CHACHA20-POLY1305:AES-256-CBC\n" +
                "data-ciphers-fallback AES-256-CBC\n" +
                "tls-version-min 1.2\n" +
                "remote-cert-tls server\n" +
                "pull-filter ignore \"ping\"\n" +
                "pull-filter ignore \"ping-restart\"\n" +
                "ping 10\n" +
                "ping-restart 120\n" +
                "connect-timeout 15\n" +
                "connect-retry 1\n" +
                "connect-retry-max 2\n" +
                "persist-tun\n" +
                "pull-filter ignore \"compress\"\n" +
                "pull-filter ignore \"comp-lzo\"\n" +
                "pull-filter ignore \"block-ipv6\"\n" +
                "pull-filter ignore \"tun-ipv6\"\n" +
                "pull-filter ignore \"ifconfig-ipv6\"\n" +
                "pull-filter ignore \"route-ipv6\"\n" +
                "pull-filter ignore \"socket-flags\"\n" +
                "pull-filter ignore \"keysize\"\n" +
                "dhcp-option DNS 1.1.1.1\n" +
                "dhcp-option DNS 8.8.8.8\n";

            // 不推送客户端信息
            instance.currentProfile.mPushPeerInfo = false;

            // Registers the profile so OpenVPNService can look it up by the UUID sent below.
            ProfileManager.setTemporaryProfile(instance.context, instance.currentProfile);

            if (!instance.serviceBound) {
                Intent bindIntent = new Intent(instance.context, OpenVPNService.class);
                bindIntent.setAction("de.blinkt.openvpn.START_SERVICE");
                instance.context.bindService(bindIntent, instance.serviceConnection, Context.BIND_AUTO_CREATE);
            }
            Intent svcIntent = new Intent(instance.context, OpenVPNService.class);
            svcIntent.setAction(Intent.ACTION_MAIN);
            svcIntent.putExtra("de.blinkt.openvpn.profileUUID", instance.currentProfile.getUUID().toString());
            // Starting the service with the profile UUID begins the connection; progress arrives
            // through updateState.
            instance.context.startService(svcIntent);
            return 0;
        } catch (Exception e) {
            Log.e(TAG, "doConnect error: " + e.getMessage(), e);
            instance.connecting = false;
            return -1;
        }
    }

    // 立即返回，实际断开由 executor 线程异步处理
    public static void disconnect() {
        if (instance == null) return;
        // 立即通知 Native 进入 disconnecting 状态（同步到调用线程）
        instance.onVpnStateChanged("DISCONNECTING");
        // 实际停止操作在 executor 线程中异步执行（含 Thread.sleep 与 unbindService）
        VpnBridge bridge = instance;
        // Queued on the single-thread executor, so back-to-back disconnects run one after another
        // and the caller never waits on the teardown.
        bridge.executor.submit(new VpnBridgeTask(bridge, 0));
    }

    // forceStopVpn 与 disconnect 语义相同
    public static void forceStopVpn() {
        disconnect();
    }

    /**
     * Sleeps for 2 seconds, so it must run off the main thread; a second call made during that
     * time returns at once.
     */
    public static void doForceStop(VpnBridge bridge) {
        Context ctx = bridge.context;
        if (bridge.disconnecting) {
            Log.w(TAG, "doForceStop: already disconnecting, ignored");
            return;
        }
        bridge.disconnecting = true;
        // connecting is cleared so that a pending connect cannot keep holding the flag after
        // teardown.
        bridge.connecting = false;
        try {
            ProfileManager.setConntectedVpnProfileDisconnected(ctx);
            ProfileManager pm = ProfileManager.getInstance(ctx);

            // 1. 先从 ProfileManager 删除临时 profile
            if (bridge.currentProfile != null && pm != null) {
                pm.removeProfile(ctx, bridge.currentProfile);
                bridge.currentProfile = null;
            }

            // 2. 清理 SharedPreferences 中保存的 profile 记录
            try {
                android.content.SharedPreferences prefs = ctx.getSharedPreferences(
                        "de.blinkt.openvpn", android.content.Context.MODE_PRIVATE);
                // apply writes asynchronously; a failure here is logged and the teardown
                // continues.
                prefs.edit()
                     .remove("last_connected_profile")
                     .remove("connected_profile_uuid")
                     .remove("last_used_profile")
                     .remove("profile_uuid")
                     .apply();
            } catch (Exception e) {
                Log.w(TAG, "清除 SharedPreferences 失败", e);
            }

            // 3. 发送 DISCONNECT_VPN action 让 OpenVPNService 正常停止
            Intent intent = new Intent(ctx, OpenVPNService.class);
            intent.setAction("de.blinkt.openvpn.DISCONNECT_VPN");
            // Timeline example: teardown starts at 0 ms, the sleep ends near 2000 ms, and the
            // delayed DISCONNECTED report fires on the main thread near 2500 ms, whatever the
            // library has reported.
            ctx.startService(intent);

            // 4. executor 线程休眠，等待服务处理 DISCONNECT_VPN
            Thread.sleep(2000);

            // 5. 在主线程解绑服务
            if (bridge.serviceBound) {
                try {
                    // Only posted when serviceBound is set; the unbind itself happens later on the
                    // main thread.
                    bridge.mainHandler.post(new VpnBridgeTask(bridge, 1));
                } catch (Exception e) {
                    Log.w(TAG, "post unbindService 失败", e);
                }
            }

            // 6. 兜底：强制停止 Service
            ctx.stopService(new Intent(ctx, OpenVPNService.class));

            // 7. 兜底：延迟 500ms 直接通知断开状态
            bridge.mainHandler.postDelayed(new VpnBridgeTask(bridge, 2), 500);

        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            Log.w(TAG, "doForceStop interrupted");
            // The delayed notification was not posted on these paths, so DISCONNECTED is reported
            // directly.
            bridge.onVpnStateChanged("DISCONNECTED");
        } catch (Exception e) {
            Log.e(TAG, "doForceStop 异常", e);
            bridge.onVpnStateChanged("DISCONNECTED");
        } finally {
            // Cleared on every path, so after about 2 seconds of a normal teardown, connect is
            // accepted again.
            bridge.disconnecting = false;
        }
    }

    public static void notifyDisconnected(VpnBridge bridge) {
        bridge.onVpnStateChanged("DISCONNECTED");
    }

    @Override
    public final void updateState(String state, String logMessage, int localizedResId, ConnectionStatus level, Intent intent) {
        // connecting is cleared on CONNECTED, AUTH_FAILED, DISCONNECTED and NOPROCESS;
        // RECONNECTING and any other state leave it set, so connect stays rejected while the
        // library retries.
        switch (state) {
            case "CONNECTED":
                connecting = false;
                break;
            case "AUTH_FAILED":
                connecting = false;
                Log.e(TAG, "[VPN] Auth failed: " + logMessage);
                break;
            case "RECONNECTING":
                Log.w(TAG, "[VPN] Reconnecting reason=" + logMessage);
                break;
            case "DISCONNECTED":
                connecting = false;
                break;
            case "NOPROCESS":
                connecting = false;
                break;
        }
        // Every state, listed or not, is forwarded unchanged to native code.
        onVpnStateChanged(state);
    }

    @Override
    public final void setConnectedVPN(String uuid) {}

    @Override
    public final void newLog(LogItem logItem) {}

    // 供 SingBoxService 通知 UI 状态变更
    public static void notifyNativeState(String state) {
        if (instance != null) {
            instance.onVpnStateChanged(state);
        } else {
            android.util.Log.w(TAG, "notifyNativeState: instance is null, state=" + state);
        }
    }

    /**
     * Implemented in native code through JNI; every state this class reports passes through it.
     */
    private native void onVpnStateChanged(String state);

    // 从 ovpn 内容中提取协议类型
    public final void extractProtocol(String config) {
        // 每次解析前重置，确保协议状态与最新 Profile 对齐
        currentProtocol = "";
        if (config == null) return;
        // Splits on \n only; trim removes a trailing \r, so CRLF input still matches.
        String[] lines = config.split("\n");
        for (String line : lines) {
            line = line.trim();
            if (line.startsWith("remote ")) {
                String[] parts = line.split("\\s+");
                // Example: "remote host 1194 udp" gives four fields, so currentProtocol becomes
                // "udp"; "remote host 1194" gives three and leaves it empty.
                if (parts.length >= 4) {
                    currentProtocol = parts[3];
                }
                // Only the first remote line is read, even when it carries no protocol.
                break; // 只取第一个 remote
            }
        }
        // 如果 remote 行未给出协议，尝试从 "proto" 行提取协议
        if (currentProtocol.isEmpty()) {
            for (String line : lines) {
                line = line.trim();
                if (line.startsWith("proto ")) {
                    String[] parts = line.split("\\s+");
                    if (parts.length >= 2) {
                        // Example: "proto tcp-client" sets currentProtocol to "tcp-client".
                        currentProtocol = parts[1];
                    }
                    break;
                }
            }
        }
    }
}
