/*
 * Runs one VpnBridge action on a worker thread, chosen by mode. Mode 0 force-stops, mode 1 unbinds
 * the service, and any other value reports a disconnect.
 */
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
        switch (mode) {
            case 0:
                VpnBridge.doForceStop(bridge);
                break;
            case 1:
                try {
                    bridge.context.unbindService(bridge.serviceConnection);
                    // serviceBound is cleared only after unbindService returns. If the unbind
                    // throws, the failure is logged and the flag keeps its old value.
                    bridge.serviceBound = false;
                } catch (Exception e) {
                    Log.w("VpnBridge", "unbindService 失败", e);
                }
                break;
            default:
                VpnBridge.notifyDisconnected(bridge);
                break;
        }
    }
}
