// Stand-in for the OpenVPN client library's VpnProfile: one connection profile.
package de.blinkt.openvpn;

import java.util.UUID;

public class VpnProfile {
    public String mName = "converted Profile";
    public boolean mUseCustomConfig;
    public String mCustomConfigOptions = "";
    public boolean mPushPeerInfo = true;
    /** Server from the first remote line. */
    public String mServerName;
    public String mServerPort = "1194";
    private final UUID mUuid = UUID.randomUUID();

    public UUID getUUID() {
        return mUuid;
    }
}
