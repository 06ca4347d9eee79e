/*
 * Implements libbox's platform interface on top of a SingBoxService VPN service. openTun builds
 * and establishes the TUN device from libbox's options and keeps its descriptor, so the next
 * openTun or stopTun closes it; libbox gets only the raw fd. Sockets libbox opens are kept out of
 * the tunnel through the service's protect call. The default-interface monitor reports the current
 * uplink once and then registers a network callback, while getInterfaces lists up interfaces with
 * their addresses, a DNS list and a type code. Most remaining methods return fixed values.
 */
package com.jalveto;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.IpPrefix;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import io.nekohasekai.libbox.ConnectionOwner;
import io.nekohasekai.libbox.InterfaceUpdateListener;
import io.nekohasekai.libbox.LocalDNSTransport;
import io.nekohasekai.libbox.NetworkInterfaceIterator;
import io.nekohasekai.libbox.Notification;
import io.nekohasekai.libbox.PlatformInterface;
import io.nekohasekai.libbox.RoutePrefix;
import io.nekohasekai.libbox.RoutePrefixIterator;
import io.nekohasekai.libbox.StringIterator;
import io.nekohasekai.libbox.TunOptions;
import io.nekohasekai.libbox.WIFIState;

import java.net.InetAddress;
import java.net.NetworkInterface;

/**
 * PlatformInterfaceImpl — libbox 到 Android VpnService 的桥接。
 */
public class PlatformInterfaceImpl implements PlatformInterface {
    private static final String TAG = "PlatformInterfaceImpl";

    private final SingBoxService mService;
    /**
     * Owns the current TUN descriptor; at most one is open at a time, because openTun closes the
     * old one before building a new one.
     */
    private ParcelFileDescriptor mTunPfd = null;
    private ConnectivityManager mCM;
    /**
     * Set only while a monitor is running; closeDefaultInterfaceMonitor clears it.
     */
    InterfaceUpdateListener mIfaceListener;
    private ConnectivityManager.NetworkCallback mNetworkCallback;

    public PlatformInterfaceImpl(SingBoxService service) {
        mService = service;
        mCM = (ConnectivityManager) service.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    // =========================================================================
    // TUN 管理
    // =========================================================================

    @Override
    public boolean usePlatformAutoDetectInterfaceControl() { return true; }

    /**
     * Used because usePlatformAutoDetectInterfaceControl returns true: VpnService.protect keeps
     * the socket fd out of the tunnel so libbox's own outbound traffic does not loop back into it,
     * and a false result is turned into an exception for libbox.
     */
    @Override
    public void autoDetectInterfaceControl(int fd) throws Exception {
        if (!mService.protect(fd)) {
            throw new Exception("protect(fd=" + fd + ") failed");
        }
    }

    @Override
    public int openTun(TunOptions options) throws Exception {
        boolean autoRoute = options.getAutoRoute();

        // Closing first means a second openTun without stopTun releases the previous tunnel
        // instead of keeping its descriptor open.
        closeTunPfd();

        VpnService.Builder builder = mService.newTunBuilder();
        builder.setMtu(options.getMTU() > 0 ? options.getMTU() : 1500);

        // ── IPv4 地址 ─────────────────────────────────────────────────────
        boolean added = false;
        RoutePrefixIterator v4 = options.getInet4Address();
        while (v4.hasNext()) {
            RoutePrefix prefix = v4.next();
            builder.addAddress(prefix.address(), prefix.prefix());
            added = true;
        }
        if (!added) {
            builder.addAddress("172.19.0.1", 30);
            Log.w(TAG, "no inet4 address, using 172.19.0.1/30");
        }

        // ── IPv4 路由 ─────────────────────────────────────────────────────
        if (autoRoute) {
            RoutePrefixIterator range = options.getInet4RouteRange();
            boolean routeAdded = false;
            while (range.hasNext()) {
                RoutePrefix r = range.next();
                builder.addRoute(r.address(), r.prefix());
                routeAdded = true;
            }
            if (!routeAdded) {
                RoutePrefixIterator r2 = options.getInet4RouteAddress();
                boolean r2Added = false;
                while (r2.hasNext()) {
                    RoutePrefix r = r2.next();
                    builder.addRoute(r.address(), r.prefix());
                    r2Added = true;
                }
                if (!r2Added) {
                    builder.addRoute("0.0.0.0", 0);
                }
                // 排除路由（仅 API 33+ 支持）
                RoutePrefixIterator excl = options.getInet4RouteExcludeAddress();
                // Exclusions are read only when the route range was empty, and applied only on API
                // 33 and above, where Builder.excludeRoute exists; on older versions the loop
                // still drains the iterator but adds nothing.
                while (excl.hasNext()) {
                    RoutePrefix ex = excl.next();
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            builder.excludeRoute(new IpPrefix(
                                InetAddress.getByName(ex.address()), ex.prefix()));
                        }
                    } catch (Exception e) {
                        // A bad exclusion, for example an address that cannot be parsed, is logged
                        // and skipped, so the remaining exclusions and the tunnel still go ahead.
                        Log.w(TAG, "excludeRoute: " + e.getMessage());
                    }
                }
            }
        }

        // ── DNS ────────────────────────────────────────────────────────
        builder.addDnsServer("1.1.1.1");
        // These DNS servers are fixed and do not depend on the options libbox passes.
        builder.addDnsServer("8.8.8.8");

        // Blocking mode makes reads and writes on the returned fd wait instead of failing when no
        // data is ready.
        builder.setBlocking(true);
        builder.setSession("JalveTo-Reality");

        ParcelFileDescriptor tunPfd = builder.establish();
        // establish returns null when the app is not prepared as the VPN app, for example after
        // consent was revoked; libbox then gets this as an error.
        if (tunPfd == null) {
            throw new Exception("establish() returned null");
        }
        mTunPfd = tunPfd;
        // libbox receives only the int fd; mTunPfd still owns it, so closing mTunPfd later closes
        // the fd libbox is using.
        return tunPfd.getFd();
    }

    /**
     * Releases the tunnel outside openTun; it does nothing when no tunnel is open.
     */
    public void stopTun() {
        closeTunPfd();
    }

    private void closeTunPfd() {
        if (mTunPfd != null) {
            try { mTunPfd.close(); } catch (Exception e) {
                Log.w(TAG, "closeTunPfd: " + e.getMessage());
            }
            // Cleared even when close throws, so a failed close is not retried and the next call
            // does nothing.
            mTunPfd = null;
        }
    }

    @Override
    public void clearDNSCache() {}

    // =========================================================================
    // InterfaceUpdateListener — 默认出口网络监测
    // =========================================================================

    @Override
    public void startDefaultInterfaceMonitor(InterfaceUpdateListener listener) {
        mIfaceListener = listener;

        // 初次通知当前默认网络接口
        notifyCurrentInterface(listener);

        // Without a ConnectivityManager, the initial report above is the only one libbox receives.
        if (mCM == null) {
            return;
        }

        // 动态监测接口变化（切换 WiFi/移动网络时通知 libbox）
        mNetworkCallback = new NetworkChangeCallback(this, listener);

        try {
            // Tracks networks with internet capability; the callback was given both this instance
            // and the listener, and it is kept so closeDefaultInterfaceMonitor can unregister it.
            NetworkRequest request = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build();
            mCM.registerNetworkCallback(request, mNetworkCallback);
        } catch (Exception e) {
            Log.e(TAG, "registerNetworkCallback failed: " + e.getMessage());
        }
    }

    @Override
    public void closeDefaultInterfaceMonitor(InterfaceUpdateListener listener) {
        if (mCM != null && mNetworkCallback != null) {
            try {
                mCM.unregisterNetworkCallback(mNetworkCallback);
            } catch (Exception e) {
                Log.w(TAG, e.getMessage());
            }
            mNetworkCallback = null;
        }
        mIfaceListener = null;
    }

    /** 通知 libbox 当前默认接口（WiFi / 移动网络等） */
    void notifyCurrentInterface(InterfaceUpdateListener listener) {
        if (listener == null) return;
        try {
            String ifaceName = null;

            if (mCM != null) {
                // The active network's link properties give the interface name, such as wlan0,
                // when the system has a default network.
                Network activeNetwork = mCM.getActiveNetwork();
                if (activeNetwork != null) {
                    android.net.LinkProperties lp = mCM.getLinkProperties(activeNetwork);
                    if (lp != null) {
                        ifaceName = lp.getInterfaceName();
                    }
                }
            }

            // Fallback when no default network or name was found: interfaces are taken in
            // enumeration order, and the first that is up, not loopback, has no virtual prefix and
            // has a Wi-Fi, cellular or Ethernet style prefix wins; with lo, tun0 and rmnet_data0,
            // the first two are skipped and rmnet_data0 is chosen.
            if (ifaceName == null || ifaceName.isEmpty()) {
                // 未取到接口名，枚举物理接口
                java.util.Enumeration<NetworkInterface> ifaces =
                    NetworkInterface.getNetworkInterfaces();
                while (ifaces.hasMoreElements()) {
                    NetworkInterface ni = ifaces.nextElement();
                    if (ni.isUp() && !ni.isLoopback()) {
                        String name = ni.getName();
                        // 过滤虚拟接口
                        if (!name.startsWith("tun") && !name.startsWith("vpn")
                                && !name.startsWith("lo") && !name.startsWith("dummy")) {
                            if (name.startsWith("wlan") || name.startsWith("wifi")
                                    || name.startsWith("rmnet") || name.startsWith("ccmni")
                                    || name.startsWith("eth")) {
                                ifaceName = name;
                                break;
                            }
                        }
                    }
                }
            }

            if (ifaceName != null && !ifaceName.isEmpty()) {
                // Every report passes index 0 and both flags false; only the name changes.
                listener.updateDefaultInterface(ifaceName, 0, false, false);
            } else {
                Log.w(TAG, "notifyCurrentInterface: no interface found");
            }
        } catch (Exception e) {
            // Any failure, such as a SocketException while enumerating interfaces, is only logged,
            // and libbox gets no update from this call.
            Log.w(TAG, "notifyCurrentInterface: " + e.getMessage());
        }
    }

    // =========================================================================
    // NetworkInterface — libbox 需要知道设备上可用的物理接口
    // =========================================================================

    @Override
    public NetworkInterfaceIterator getInterfaces() {
        java.util.List<io.nekohasekai.libbox.NetworkInterface> result = new java.util.ArrayList<>();
        java.util.List<String> systemDns = getSystemDnsServers();

        try {
            java.util.Enumeration<NetworkInterface> ifaces =
                NetworkInterface.getNetworkInterfaces();
            while (ifaces.hasMoreElements()) {
                NetworkInterface ni = ifaces.nextElement();
                // Down interfaces are left out, while virtual ones such as tun are kept and simply
                // get no DNS list.
                if (!ni.isUp()) continue;

                io.nekohasekai.libbox.NetworkInterface lib =
                    new io.nekohasekai.libbox.NetworkInterface();
                lib.setIndex(ni.getIndex());
                lib.setName(ni.getName());
                lib.setMTU(ni.getMTU() > 0 ? ni.getMTU() : 1500);

                // 地址
                java.util.List<String> addrs = new java.util.ArrayList<>();
                for (java.net.InterfaceAddress ia : ni.getInterfaceAddresses()) {
                    String host = ia.getAddress().getHostAddress();
                    // IPv6 link-local addresses carry a scope suffix, so cutting at '%' turns
                    // fe80::1%wlan0 with prefix 64 into fe80::1/64.
                    int scopeId = host.indexOf('%');
                    if (scopeId >= 0) host = host.substring(0, scopeId);
                    addrs.add(host + "/" + ia.getNetworkPrefixLength());
                }
                lib.setAddresses(new InterfaceListIterator(addrs));

                // DNS — 非虚拟接口使用系统 DNS
                String name = ni.getName();
                // Unlike notifyCurrentInterface, any name without a virtual prefix counts here, so
                // a name that starts with p2p also gets the DNS list.
                boolean isPhysical = !name.startsWith("tun") && !name.startsWith("vpn")
                    && !name.startsWith("lo") && !name.startsWith("dummy");
                if (isPhysical && !systemDns.isEmpty()) {
                    java.util.List<String> dnsCopy = new java.util.ArrayList<>(systemDns);
                    lib.setDNSServer(new InterfaceListIterator(dnsCopy));
                }

                // 网络类型
                if (name.startsWith("wlan") || name.startsWith("wifi")) {
                    lib.setType(0); // WIFI
                } else if (name.startsWith("rmnet") || name.startsWith("ccmni")) {
                    lib.setType(1); // CELLULAR
                } else if (name.startsWith("eth")) {
                    lib.setType(2); // ETHERNET
                } else {
                    lib.setType(3); // OTHER
                }

                result.add(lib);
            }
        } catch (Exception e) {
            // An exception stops the enumeration, and the interfaces gathered so far are still
            // returned.
            Log.w(TAG, "getInterfaces: " + e.getMessage());
        }

        // InterfaceListIterator serves as the libbox iterator for interfaces here, for address and
        // DNS strings above, and for certificates below.
        return new InterfaceListIterator(result);
    }

    private java.util.List<String> getSystemDnsServers() {
        java.util.List<String> dns = new java.util.ArrayList<>();
        try {
            // 通过反射读取 net.dns1 ~ net.dns4 系统属性
            java.lang.reflect.Method m = Class.forName("android.os.SystemProperties")
                .getMethod("get", String.class, String.class);
            for (int i = 1; i <= 4; i++) {
                String dn = (String) m.invoke(null, "net.dns" + i, "");
                if (dn != null && !dn.isEmpty() && !dn.equals("0.0.0.0")) {
                    dns.add(dn);
                }
            }
        } catch (Exception ignored) {}
        // 如果都失败了，用公共 DNS 兜底
        if (dns.isEmpty()) {
            // Because of this fallback the returned list is never empty, so getInterfaces always
            // has servers to give each physical interface.
            dns.add("1.1.1.1");
            dns.add("8.8.8.8");
        }
        return dns;
    }

    // =========================================================================
    // Notification
    // =========================================================================

    @Override
    public void sendNotification(Notification notification) {
        // 不显示通知
        notification.getTitle();
    }

    // =========================================================================
    // 其他 PlatformInterface 必要方法
    // =========================================================================

    @Override
    public boolean includeAllNetworks() {
        return false;
    }

    @Override
    public LocalDNSTransport localDNSTransport() {
        return null; // 不提供本地 DNS 传输
    }

    @Override
    public boolean useProcFS() { return false; }

    @Override
    public ConnectionOwner findConnectionOwner(
            int protocolUid, String sourceAddress, int sourcePort,
            String destinationAddress, int destinationPort) {
        // 不查询连接拥有者 -- userId 填 -1 表示未知
        ConnectionOwner owner = new ConnectionOwner();
        owner.setUserId(-1);
        owner.setUserName("");
        owner.setProcessPath("");
        owner.setAndroidPackageName("");
        return owner;
    }

    @Override
    public WIFIState readWIFIState() {
        // 返回空的 WiFi 信息
        return new WIFIState("", "");
    }

    @Override
    public StringIterator systemCertificates() {
        // 返回空列表
        return new InterfaceListIterator(new java.util.ArrayList<>());
    }

    @Override
    public boolean underNetworkExtension() { return false; }
}
