// Stand-in for the tunnel options the core hands to PlatformInterface.openTun.
package io.nekohasekai.libbox;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Only IPv4 lists exist here; the library's tun options also carry IPv6 addresses and routes, DNS
 * servers and other settings, which this stub lacks.
 */
public final class TunOptions {
    public boolean autoRoute;
    public int mtu;
    public final List<RoutePrefix> inet4Address = new ArrayList<>();
    /** Filled by the real core's routing logic; the stand-in leaves it empty. */
    public final List<RoutePrefix> inet4RouteRange = new ArrayList<>();
    public final List<RoutePrefix> inet4RouteAddress = new ArrayList<>();
    public final List<RoutePrefix> inet4RouteExcludeAddress = new ArrayList<>();

    public boolean getAutoRoute() { return autoRoute; }
    public int getMTU() { return mtu; }
    public RoutePrefixIterator getInet4Address() { return iterate(inet4Address); }
    public RoutePrefixIterator getInet4RouteRange() { return iterate(inet4RouteRange); }
    public RoutePrefixIterator getInet4RouteAddress() { return iterate(inet4RouteAddress); }
    public RoutePrefixIterator getInet4RouteExcludeAddress() { return iterate(inet4RouteExcludeAddress); }

    private static RoutePrefixIterator iterate(List<RoutePrefix> list) {
        Iterator<RoutePrefix> it = new ArrayList<>(list).iterator();
        return new RoutePrefixIterator() {
            @Override public boolean hasNext() { return it.hasNext(); }
            @Override public RoutePrefix next() { return it.next(); }
        };
    }
}
