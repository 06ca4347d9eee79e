// Stand-in for the core's command server, which runs the proxy service. It reads the config,
// opens the tunnel and the default interface monitor through the platform, and sends nothing
// to any network.
package io.nekohasekai.libbox;

import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

public final class CommandServer {
    public final CommandServerHandler handler;
    public final PlatformInterface platform;
    public volatile boolean started;
    public volatile boolean closed;
    /** State of the running service: its tun options, fd (-1 when none) and monitor listener. */
    public volatile TunOptions tunOptions;
    public volatile int tunFd = -1;
    public volatile Monitor listener;

    /** The server's own listener; it records the default interface it is told. */
    public static final class Monitor implements InterfaceUpdateListener {
        public volatile String defaultInterface;
        public volatile int defaultIndex;

        @Override
        public void updateDefaultInterface(String name, int index, boolean isExpensive,
                boolean isConstrained) {
            defaultInterface = name;
            defaultIndex = index;
        }
    }

    public CommandServer(CommandServerHandler handler, PlatformInterface platform) {
        this.handler = handler;
        this.platform = platform;
    }

    public synchronized void start() throws Exception {
        if (closed) throw new IllegalStateException("command server closed");
        started = true;
    }

    /** Closes what the previous config opened, then starts the service for configJson. */
    public synchronized void startOrReloadService(String configJson, OverrideOptions options)
            throws Exception {
        try {
            if (!started || closed) throw new IllegalStateException("command server not started");
            closeService();
            TunOptions tun = readTun(new JSONObject(configJson));
            if (tun == null) return;
            tunFd = platform.openTun(tun);
            tunOptions = tun;
            Monitor monitor = new Monitor();
            listener = monitor;
            platform.startDefaultInterfaceMonitor(monitor);
        } catch (Exception e) {
            Libbox.logError("start service: " + e);
            throw e;
        }
    }

    public synchronized void closeService() throws Exception {
        Monitor monitor = listener;
        listener = null;
        tunOptions = null;
        tunFd = -1;
        if (monitor != null) platform.closeDefaultInterfaceMonitor(monitor);
    }

    public synchronized void close() throws Exception {
        closeService();
        closed = true;
        started = false;
    }

    /** Options of the first "tun" inbound, or null when there is none. */
    private static TunOptions readTun(JSONObject config) throws Exception {
        JSONArray inbounds = config.has("inbounds") ? config.getJSONArray("inbounds") : new JSONArray();
        for (int i = 0; i < inbounds.length(); i++) {
            JSONObject in = inbounds.getJSONObject(i);
            if (!"tun".equals(in.optString("type"))) continue;
            TunOptions tun = new TunOptions();
            tun.mtu = in.optInt("mtu", 0);
            tun.autoRoute = in.optBoolean("auto_route", false);
            addInet4(tun.inet4Address, in.opt("address"));
            addInet4(tun.inet4RouteAddress, in.opt("route_address"));
            addInet4(tun.inet4RouteExcludeAddress, in.opt("route_exclude_address"));
            return tun;
        }
        return null;
    }

    /** Adds the IPv4 prefixes of a string or array of "address/length"; IPv6 ones are skipped. */
    private static void addInet4(List<RoutePrefix> out, Object value) throws Exception {
        if (value == null) return;
        JSONArray list = value instanceof JSONArray a ? a : new JSONArray().put(value);
        for (int i = 0; i < list.length(); i++) {
            String s = list.getString(i);
            int slash = s.indexOf('/');
            if (slash < 0) throw new IllegalArgumentException("invalid prefix: " + s);
            if (s.indexOf(':') >= 0) continue;
            String addr = s.substring(0, slash);
            int bits = Integer.parseInt(s.substring(slash + 1));
            String[] parts = addr.split("\\.", -1);
            boolean ok = parts.length == 4 && bits >= 0 && bits <= 32;
            for (int p = 0; ok && p < 4; p++) {
                ok = parts[p].matches("\\d{1,3}") && Integer.parseInt(parts[p]) <= 255;
            }
            if (!ok) throw new IllegalArgumentException("invalid prefix: " + s);
            out.add(new RoutePrefix(addr, bits));
        }
    }
}
