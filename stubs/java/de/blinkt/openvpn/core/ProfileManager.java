// Stand-in for the OpenVPN client library's ProfileManager: profiles kept in memory by UUID.
package de.blinkt.openvpn.core;

import android.content.Context;

import de.blinkt.openvpn.VpnProfile;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ProfileManager {
    private static final ProfileManager instance = new ProfileManager();
    private static final Map<String, VpnProfile> profiles = new ConcurrentHashMap<>();
    private static volatile String connectedUuid;

    public static ProfileManager getInstance(Context context) {
        return instance;
    }

    public static void setTemporaryProfile(Context context, VpnProfile profile) {
        profiles.put(profile.getUUID().toString(), profile);
    }

    /** The profile with this UUID, or null. */
    public static VpnProfile get(Context context, String uuid) {
        return uuid == null ? null : profiles.get(uuid);
    }

    public void removeProfile(Context context, VpnProfile profile) {
        profiles.remove(profile.getUUID().toString());
    }

    public static void setConnectedVpnProfile(Context context, VpnProfile profile) {
        connectedUuid = profile.getUUID().toString();
    }

    /** UUID of the connected profile, or null. */
    public static String getConnectedUuid() {
        return connectedUuid;
    }

    public static void setConntectedVpnProfileDisconnected(Context context) {
        connectedUuid = null;
    }
}
