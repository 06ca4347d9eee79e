package connection;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.jalveto.VpnBridge;

/**
 * The connection VpnBridge binds to the OpenVPN service with. serviceBound stays true while the
 * service is connected; an unbind through VpnBridgeTask clears it, and so does a lost service.
 */
public final class VpnServiceConnection implements ServiceConnection {
    public final VpnBridge bridge;

    public VpnServiceConnection(VpnBridge bridge) {
        this.bridge = bridge;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        bridge.serviceBound = true;
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        bridge.serviceBound = false;
    }
}
