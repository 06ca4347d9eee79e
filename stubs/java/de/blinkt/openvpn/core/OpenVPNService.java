// Stand-in for the OpenVPN client library's OpenVPNService. This is not a VPN engine: the real one
// runs a native OpenVPN binary; this one only reports, synchronously, the states an engine reports.
package de.blinkt.openvpn.core;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import de.blinkt.openvpn.VpnProfile;

public class OpenVPNService extends Service {
    public static final String DISCONNECT_VPN = "de.blinkt.openvpn.DISCONNECT_VPN";
    public static final String EXTRA_PROFILE_UUID = "de.blinkt.openvpn.profileUUID";

    /**
     * Returns a plain Binder with no methods, unlike the library's service, whose binder offers
     * control calls such as stopping the VPN.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new Binder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();
        if (DISCONNECT_VPN.equals(action)) {
            VpnStatus.updateStateString("DISCONNECTED", "", ConnectionStatus.LEVEL_NOTCONNECTED);
        } else if (Intent.ACTION_MAIN.equals(action)) {
            String uuid = intent.getStringExtra(EXTRA_PROFILE_UUID);
            VpnProfile profile = ProfileManager.get(this, uuid);
            if (profile == null) {
                VpnStatus.updateStateString("NOPROCESS", "no profile " + uuid,
                        ConnectionStatus.LEVEL_NOTCONNECTED);
            } else {
                connect(profile);
            }
        }
        return START_NOT_STICKY;
    }

    private void connect(VpnProfile profile) {
        String uuid = profile.getUUID().toString();
        String server = profile.mServerName + ":" + profile.mServerPort;
        ProfileManager.setConnectedVpnProfile(this, profile);
        VpnStatus.setConnectedVPN(uuid);
        ConnectionStatus noReply = ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET;
        ConnectionStatus replied = ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED;
        VpnStatus.updateStateString("CONNECTING", profile.mName, noReply);
        VpnStatus.updateStateString("WAIT", server, noReply);
        VpnStatus.updateStateString("AUTH", server, replied);
        VpnStatus.updateStateString("GET_CONFIG", server, replied);
        VpnStatus.updateStateString("ASSIGN_IP", server, replied);
        VpnStatus.updateStateString("ADD_ROUTES", server, replied);
        VpnStatus.updateStateString("CONNECTED", "SUCCESS," + server, ConnectionStatus.LEVEL_CONNECTED);
    }
}
