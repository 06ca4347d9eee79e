package com.jalveto;

import android.util.Log;

public final class VpnBridgeTask implements Runnable {
    public final int mode;
    public final VpnBridge bridge;

    public VpnBridgeTask(VpnBridge bridge, int mode) {
        this.mode = mode;
        this.bridge = bridge;
    }

    @Override
    public final void run() {
        VpnBridge vpnBridge = this.bridge;
        // Mode 0 force-stops, mode 1 unbinds, and any other value reports a disconnect.
        switch (mode) {
            case 0:
                VpnBridge.doForceStop(vpnBridge);
                break;
            case 1:
                try {
                    // serviceBound is cleared only after a successful unbind; on failure it keeps
                    // its value.
                    vpnBridge.context.unbindService(vpnBridge.serviceConnection);
                    vpnBridge.serviceBound = false;
                } catch (Exception e) {
                    Log.w("VpnBridge", "unbindService 失败", e);
                }
                break;
            default:
                VpnBridge.notifyDisconnected(vpnBridge);
                break;
        }
    }
}
