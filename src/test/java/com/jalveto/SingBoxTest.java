/*
 * Tests the sing-box VPN path: SingBoxBridge rewriting and sending configs, SingBoxService
 * starting, reloading and stopping the core on worker threads, and PlatformInterfaceImpl opening
 * the tun, tracking the default interface and listing network interfaces. Work runs on threads
 * whose names start with SingBox-, so joinWorkers waits for them before any assertion on results.
 * State changes are counted from onVpnStateChanged lines in the JalveToNative log, and
 * ShadowVpnServiceBuilder.lastEstablished holds the builder settings and descriptor of the latest
 * tun. setUp launches the activity and sets the active network's interface name to wlan3, which
 * config rewriting and the interface monitor both read.
 */
package com.jalveto;

import static com.jalveto.SingBoxService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import com.jalveto.shadows.ShadowVpnServiceBuilder;
import io.nekohasekai.libbox.CommandServer;
import io.nekohasekai.libbox.NetworkInterfaceIterator;
import io.nekohasekai.libbox.RoutePrefix;
import io.nekohasekai.libbox.TunOptions;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class SingBoxTest {
    /**
     * A tun inbound carrying an address, an MTU, one route and one excluded route, so each can be
     * traced into the builder; one test swaps the address to check a reload.
     */
    static final String TUN = "{\"inbounds\":[{\"type\":\"tun\",\"address\":\"172.20.0.1/28\",\"mtu\":9000,"
            + "\"auto_route\":true,\"route_address\":\"10.0.0.0/8\",\"route_exclude_address\":\"10.1.0.0/16\"}]}";
    Application app;
    ConnectivityManager cm;

    @Before
    public void setUp() {
        // Static state shared across tests is reset before each one.
        VpnBridge.instance = null;
        ShadowVpnServiceBuilder.lastEstablished = null;
        Robolectric.buildActivity(JalveToActivity.class).setup();
        app = RuntimeEnvironment.getApplication();
        // Drops services started by the activity launch, so each test sees only its own starts.
        shadowOf(app).clearStartedServices();
        cm = app.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), link("wlan3"));
    }

    static LinkProperties link(String name) {
        LinkProperties properties = new LinkProperties();
        properties.setInterfaceName(name);
        return properties;
    }

    /**
     * Compares whole messages, so asking for CONNECTED does not also count DISCONNECTED.
     */
    static int count(String state) {
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("JalveToNative"))
            if (item.msg.equals("onVpnStateChanged SB_" + state)) n++;
        return n;
    }

    /**
     * Thread.getAllStackTraces lists only live threads, so finished workers are skipped; each
     * still running is waited on for at most three seconds.
     */
    static void joinWorkers() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.getName().startsWith("SingBox-")) thread.join(3000);
    }

    Intent intent(String action, String config) {
        return new Intent(app, SingBoxService.class).setAction(action).putExtra(EXTRA_CONFIG_JSON, config);
    }

    PlatformInterfaceImpl platform() {
        // Each call builds and creates a fresh service for the platform to work against.
        return new PlatformInterfaceImpl(Robolectric.buildService(SingBoxService.class).create().get());
    }

    @Test
    public void bridgeConnectRewritesConfigAndDisconnectSendsStop() {
        // An empty config returns -1 and {} returns -2, and neither starts the service.
        assertEquals(-1, SingBoxBridge.connect(app, ""));
        assertEquals(-2, SingBoxBridge.connect(app, "{}"));
        assertNull(shadowOf(app).getNextStartedService());
        // With VPN permission already held, a usable config starts the service with ACTION_START.
        ShadowVpnService.setPrepareResult(null);
        assertEquals(0, SingBoxBridge.connect(app, "{\"auto_detect_interface\" : true}"));
        Intent sent = shadowOf(app).getNextStartedService();
        assertEquals(SingBoxService.class.getName(), sent.getComponent().getClassName());
        assertEquals(ACTION_START, sent.getAction());
        // auto_detect_interface true becomes false and default_interface, taken from the active
        // network as wlan3, is inserted after it; the expected text pins the exact spacing the
        // rewrite produces.
        assertEquals("{\"auto_detect_interface\": false,\n    \"default_interface\": \"wlan3\"}",
                sent.getStringExtra(EXTRA_CONFIG_JSON));
        // An existing default_interface is replaced by the active network's name.
        SingBoxBridge.connect(app, "{\"auto_detect_interface\":false,\"default_interface\":\"eth9\"}");
        assertEquals("{\"auto_detect_interface\": false,\"default_interface\": \"wlan3\"}",
                shadowOf(app).getNextStartedService().getStringExtra(EXTRA_CONFIG_JSON));
        SingBoxBridge.disconnect(app);
        // disconnect reports DISCONNECTING itself before sending ACTION_STOP.
        assertEquals(1, count("DISCONNECTING"));
        assertEquals(ACTION_STOP, shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void serviceStartsReloadsAndStopsOnce() throws Exception {
        ShadowVpnService.setPrepareResult(null);
        ServiceController<SingBoxService> controller =
                Robolectric.buildService(SingBoxService.class, intent(ACTION_START, TUN)).create().startCommand(0, 1);
        SingBoxService service = controller.get();
        joinWorkers();
        // One start reports CONNECTED once and builds the tun from TUN, with two DNS servers,
        // blocking mode and the session name added.
        assertEquals(1, count("CONNECTED"));
        assertTrue(service.isStarted.get());
        ShadowVpnServiceBuilder tun = ShadowVpnServiceBuilder.lastEstablished;
        assertEquals(List.of("172.20.0.1/28"), tun.addresses);
        assertEquals(9000, tun.mtu);
        assertEquals(List.of("10.0.0.0/8"), tun.routes);
        assertEquals("[10.1.0.0/16]", tun.excludedRoutes.toString());
        assertEquals(List.of("1.1.1.1", "8.8.8.8"), tun.dnsServers);
        assertTrue(tun.blocking);
        assertEquals("JalveTo-Reality", tun.session);
        CommandServer core = service.commandServer;
        // The core receives the descriptor of the established tun.
        assertEquals(tun.established.getFd(), core.tunFd);
        assertEquals(2001, shadowOf(service).getLastForegroundNotificationId());
        // A second start with another address reloads: a new tun is built with that address, the
        // old descriptor is closed and the same core stays in place.
        controller.withIntent(intent(ACTION_START, TUN.replace("172.20.0.1/28", "172.21.0.1/30"))).startCommand(0, 2);
        joinWorkers();
        assertEquals(2, count("CONNECTED"));
        assertEquals(List.of("172.21.0.1/30"), ShadowVpnServiceBuilder.lastEstablished.addresses);
        assertFalse(tun.established.getFileDescriptor().valid());
        assertSame(core, service.commandServer);
        // Stop closes the core, clears both references, closes the tun, unregisters network
        // callbacks, leaves the foreground and stops the service, reporting DISCONNECTED once.
        controller.withIntent(intent(ACTION_STOP, null)).startCommand(0, 3);
        joinWorkers();
        assertTrue(core.closed);
        assertNull(service.commandServer);
        assertNull(service.platformInterface);
        assertFalse(service.isStarted.get());
        assertFalse(ShadowVpnServiceBuilder.lastEstablished.established.getFileDescriptor().valid());
        assertTrue(shadowOf(cm).getNetworkCallbacks().isEmpty());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(1, count("DISCONNECTED"));
        // A second stop after the first has finished adds no DISCONNECTED report, and destroy must
        // return within one second.
        controller.withIntent(intent(ACTION_STOP, null)).startCommand(0, 4);
        long before = System.nanoTime();
        controller.destroy();
        assertTrue(System.nanoTime() - before < 1_000_000_000L);
        joinWorkers();
        assertEquals(1, count("DISCONNECTED"));
    }

    @Test
    public void secondStartWhileStartingRunsNoSecondCore() throws Exception {
        ShadowVpnService.setPrepareResult(null);
        ServiceController<SingBoxService> controller =
                Robolectric.buildService(SingBoxService.class, intent(ACTION_START, TUN)).create().startCommand(0, 1);
        // A second start command while the first is still starting logs the reload message once
        // and runs a single core, which stop then closes along with its tun.
        controller.startCommand(0, 2);
        joinWorkers();
        assertEquals(1, ShadowLog.getLogsForTag("SingBoxService").stream()
                .filter(item -> item.msg.equals("already running, reload")).count());
        CommandServer core = controller.get().commandServer;
        controller.withIntent(intent(ACTION_STOP, null)).startCommand(0, 3);
        joinWorkers();
        assertTrue(core.closed);
        assertFalse(ShadowVpnServiceBuilder.lastEstablished.established.getFileDescriptor().valid());
    }

    @Test
    public void unparsableConfigReportsError() throws Exception {
        ShadowVpnService.setPrepareResult(null);
        // An unparsable config reports ERROR and never CONNECTED, and the service stops itself.
        SingBoxService service = Robolectric.buildService(SingBoxService.class, intent(ACTION_START, "{inbounds"))
                .create().startCommand(0, 1).get();
        joinWorkers();
        assertEquals(1, count("ERROR"));
        assertEquals(0, count("CONNECTED"));
        assertFalse(service.isStarted.get());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void openTunDefaultsRangesAndRevokedPermission() throws Exception {
        PlatformInterfaceImpl platform = platform();
        TunOptions options = new TunOptions();
        options.autoRoute = true;
        // Without VPN permission establish returns null and openTun throws with that message.
        assertEquals("establish() returned null", assertThrows(Exception.class, () -> platform.openTun(options)).getMessage());
        ShadowVpnService.setPrepareResult(null);
        // Unset options fall back to a default address, an MTU of 1500 and, with autoRoute, a full
        // IPv4 default route.
        int fd = platform.openTun(options);
        ShadowVpnServiceBuilder tun = ShadowVpnServiceBuilder.lastEstablished;
        assertEquals(tun.established.getFd(), fd);
        assertEquals(List.of("172.19.0.1/30"), tun.addresses);
        assertEquals(1500, tun.mtu);
        assertEquals(List.of("0.0.0.0/0"), tun.routes);
        // Once a route range is given it replaces the default route, and excludedRoutes stays
        // empty here.
        options.inet4RouteRange.add(new RoutePrefix("10.0.0.0", 8));
        options.inet4RouteExcludeAddress.add(new RoutePrefix("10.1.0.0", 16));
        platform.openTun(options);
        assertEquals(List.of("10.0.0.0/8"), ShadowVpnServiceBuilder.lastEstablished.routes);
        assertTrue(ShadowVpnServiceBuilder.lastEstablished.excludedRoutes.isEmpty());
    }

    @Test
    public void monitorReportsActiveInterfaceAndFollowsChanges() {
        PlatformInterfaceImpl platform = platform();
        CommandServer.Monitor monitor = new CommandServer.Monitor();
        platform.startDefaultInterfaceMonitor(monitor);
        // Starting the monitor reports the current interface at once and registers one callback.
        assertEquals("wlan3", monitor.defaultInterface);
        ConnectivityManager.NetworkCallback callback = shadowOf(cm).getNetworkCallbacks().iterator().next();
        callback.onLinkPropertiesChanged(cm.getActiveNetwork(), link("rmnet0"));
        assertEquals("rmnet0", monitor.defaultInterface);
        // Link properties without an interface name keep the last known name.
        callback.onLinkPropertiesChanged(cm.getActiveNetwork(), new LinkProperties());
        assertEquals("rmnet0", monitor.defaultInterface);
        shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), link("eth1"));
        // onAvailable re-reads the active network's link properties.
        callback.onAvailable(cm.getActiveNetwork());
        assertEquals("eth1", monitor.defaultInterface);
        // Closing the monitor unregisters its callback.
        platform.closeDefaultInterfaceMonitor(monitor);
        assertTrue(shadowOf(cm).getNetworkCallbacks().isEmpty());
    }

    @Test
    public void interfacesListUpDevicesAndHandlerStopsService() throws Exception {
        SingBoxService service = Robolectric.buildService(SingBoxService.class).create().get();
        // getInterfaces must list exactly the interfaces Java reports as up, in the same order.
        NetworkInterfaceIterator iterator = new PlatformInterfaceImpl(service).getInterfaces();
        List<String> names = new ArrayList<>(), up = new ArrayList<>(), loopback = new ArrayList<>();
        while (iterator.hasNext()) {
            io.nekohasekai.libbox.NetworkInterface each = iterator.next();
            names.add(each.name);
            if (!each.name.equals("lo")) continue;
            // lo comes with type 3 and no DNS server, and its addresses are read as strings in
            // prefix form.
            assertEquals(3, each.type);
            assertNull(each.dnsServer);
            while (each.addresses.hasNext()) loopback.add(each.addresses.nextString());
        }
        for (NetworkInterface each : Collections.list(NetworkInterface.getNetworkInterfaces()))
            if (each.isUp()) up.add(each.getName());
        assertEquals(up, names);
        assertTrue(loopback.toString(), loopback.contains("127.0.0.1/8"));
        // No address may carry a % zone suffix.
        for (String address : loopback) assertFalse(address, address.contains("%"));
        // serviceStop stops the already created service and reports DISCONNECTED once.
        new ServiceHandler().serviceStop();
        joinWorkers();
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(1, count("DISCONNECTED"));
    }
}
