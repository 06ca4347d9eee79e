// Stands in for android.net.VpnService.Builder under Robolectric: it keeps what is set and
// establishes a pipe descriptor instead of a kernel tunnel.
package com.jalveto.shadows;

import android.net.IpPrefix;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    /** The last builder whose establish() returned a descriptor. */
    public static volatile ShadowVpnServiceBuilder lastEstablished;

    @RealObject private VpnService.Builder real;

    public int mtu;
    /** Addresses and routes as "address/prefixLength". */
    public final List<String> addresses = new ArrayList<>();
    public final List<String> routes = new ArrayList<>();
    public final List<IpPrefix> excludedRoutes = new ArrayList<>();
    public final List<String> dnsServers = new ArrayList<>();
    public boolean blocking;
    public String session;
    /** The descriptor establish() returned, and the other end of its pipe, kept open. */
    public ParcelFileDescriptor established;
    public ParcelFileDescriptor peer;

    @Implementation
    protected VpnService.Builder setMtu(int mtu) {
        if (mtu <= 0) throw new IllegalArgumentException("Bad mtu");
        this.mtu = mtu;
        return real;
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        addresses.add(address + "/" + prefixLength);
        return real;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        routes.add(address + "/" + prefixLength);
        return real;
    }

    @Implementation
    protected VpnService.Builder excludeRoute(IpPrefix prefix) {
        excludedRoutes.add(prefix);
        return real;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        dnsServers.add(address);
        return real;
    }

    @Implementation
    protected VpnService.Builder setBlocking(boolean blocking) {
        this.blocking = blocking;
        return real;
    }

    @Implementation
    protected VpnService.Builder setSession(String session) {
        this.session = session;
        return real;
    }

    /** Null while VpnService.prepare still asks for permission, as on a device. */
    @Implementation
    protected ParcelFileDescriptor establish() {
        VpnService service = ReflectionHelpers.getField(real, "this$0");
        if (VpnService.prepare(service) != null) return null;
        try {
            ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
            established = pipe[0];
            peer = pipe[1];
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        lastEstablished = this;
        return established;
    }
}
