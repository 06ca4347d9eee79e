/*
 * Robolectric tests of VpnBridge, which turns an OpenVPN config string into a profile, starts
 * OpenVPNService with it and reports each state as an "onVpnStateChanged" line under the
 * JalveToNative log tag. setUp builds the activity to get a fresh bridge. The tests then drive it
 * through the static connect and disconnect calls, the stub service and
 * VpnStatus.updateStateString, which calls listeners synchronously. Teardown is checked in two
 * steps: work on bridge.executor, then callbacks on the main looper, which each test must idle by
 * hand.
 */
package com.jalveto;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class VpnBridgeTest {
    /**
     * The remote line names udp while a later proto line says tcp; connectStartsOpenVpnWithProfile
     * expects "udp", so a protocol on the remote line wins over proto.
     */
    static final String CONFIG = "client\nremote vpn.example 1194 udp\nproto tcp\n";
    VpnBridge bridge;
    ShadowApplication app;

    @Before
    public void setUp() {
        // The bridge read below is taken to be the one this activity setup creates, not one left
        // over from an earlier test.
        VpnBridge.instance = null;
        Robolectric.buildActivity(JalveToActivity.class).setup();
        bridge = VpnBridge.instance;
        app = shadowOf(RuntimeEnvironment.getApplication());
        // Clearing started services and logs makes getNextStartedService and lastNativeLine see
        // only what the test itself causes.
        app.clearStartedServices();
        ShadowLog.clear();
    }

    /**
     * Gives "" when nothing was logged, so a state assertion fails by comparison instead of
     * throwing on an empty list.
     */
    static String lastNativeLine() {
        List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag("JalveToNative");
        return items.isEmpty() ? "" : items.get(items.size() - 1).msg;
    }

    @Test
    public void connectRefusals() {
        VpnBridge.instance = null;
        assertEquals(-1, VpnBridge.connect(CONFIG));
        VpnBridge.instance = bridge;
        assertEquals(-2, VpnBridge.connect(CONFIG));
        // Until this call, connect returned -2 (VPN consent missing); with a null prepare result,
        // connect gets past that check.
        ShadowVpnService.setPrepareResult(null);
        bridge.connecting = true;
        assertEquals(-1, VpnBridge.connect(CONFIG));
        bridge.connecting = false;
        bridge.disconnecting = true;
        assertEquals(-1, VpnBridge.connect(CONFIG));
        bridge.disconnecting = false;
        // The first has no remote line and the second has an unclosed <ca> block, so the stub
        // ConfigParser throws for both; each must give -1, leave connecting false and start no
        // service.
        for (String bad : new String[] {"client\nproto udp\n", "remote h 1194\n<ca>\nKEY\n"}) {
            assertEquals(bad, -1, VpnBridge.connect(bad));
            assertFalse(bad, bridge.connecting);
        }
        assertNull(app.getNextStartedService());
    }

    @Test
    public void connectStartsOpenVpnWithProfile() {
        ShadowVpnService.setPrepareResult(null);
        assertEquals(0, VpnBridge.connect(CONFIG));
        assertTrue(bridge.connecting);
        assertEquals("udp", bridge.currentProtocol);
        Intent start = app.getNextStartedService();
        assertEquals(Intent.ACTION_MAIN, start.getAction());
        assertEquals(OpenVPNService.class.getName(), start.getComponent().getClassName());
        assertEquals(bridge.currentProfile.getUUID().toString(),
                start.getStringExtra("de.blinkt.openvpn.profileUUID"));
        // The service binding completes only when the main looper runs, so serviceBound is false
        // until this idle.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(bridge.serviceBound);
        // The stub service finds the profile by the UUID extra; CONNECTED is reported only if the
        // bridge made it findable through ProfileManager.get, otherwise NOPROCESS.
        Robolectric.buildService(OpenVPNService.class, start).create().startCommand(0, 1);
        String log = JalveToActivityTest.nativeLines();
        assertTrue(log, log.contains("onVpnStateChanged CONNECTING\n"));
        assertEquals("onVpnStateChanged CONNECTED", lastNativeLine());
        assertFalse(bridge.connecting);
    }

    @Test
    public void protocolFromRemoteLineElseProtoLine() {
        // The first remote line has no protocol, so proto's value is used even though a later
        // remote line says udp; \r\n endings must not leak into it.
        bridge.extractProtocol("remote a 1194\r\nproto tcp-client\r\nremote b 443 udp\n");
        assertEquals("tcp-client", bridge.currentProtocol);
        bridge.extractProtocol("remote a 1194\n");
        assertEquals("", bridge.currentProtocol);
    }

    @Test
    public void statesForwardedWithTheFlagsTheyClear() {
        // Each row gives the state, then the expected connecting and disconnecting flags after it;
        // only RECONNECTING leaves connecting set, and none of these clears disconnecting.
        String[][] cases = {{"CONNECTED", "false", "true"}, {"AUTH_FAILED", "false", "true"},
                {"DISCONNECTED", "false", "true"}, {"NOPROCESS", "false", "true"}, {"RECONNECTING", "true", "true"}};
        for (String[] c : cases) {
            bridge.connecting = bridge.disconnecting = true;
            VpnStatus.updateStateString(c[0], "", ConnectionStatus.LEVEL_NOTCONNECTED);
            assertEquals("onVpnStateChanged " + c[0], lastNativeLine());
            assertEquals(c[0], c[1], String.valueOf(bridge.connecting));
            assertEquals(c[0], c[2], String.valueOf(bridge.disconnecting));
        }
    }

    @Test
    public void connectRefusedUntilTeardownEnds() throws Exception {
        ShadowVpnService.setPrepareResult(null);
        assertEquals(0, VpnBridge.connect(CONFIG));
        VpnBridge.disconnect();
        while (!bridge.disconnecting) Thread.sleep(10);
        // A DISCONNECTED arriving mid-teardown leaves disconnecting set, so connect is still
        // refused.
        VpnStatus.updateStateString("DISCONNECTED", "", ConnectionStatus.LEVEL_NOTCONNECTED);
        assertEquals(-1, VpnBridge.connect(CONFIG));
        // The empty task is taken to finish after the queued teardown, which clears disconnecting.
        bridge.executor.submit(() -> {}).get();
        assertFalse(bridge.disconnecting);
        assertEquals(0, VpnBridge.connect(CONFIG));
    }

    @Test
    public void disconnectStopsAndUnbindsThenReconnectBindsAgain() throws Exception {
        ShadowVpnService.setPrepareResult(null);
        // Unbinding then fires no onServiceDisconnected, so serviceBound turning false must come
        // from the bridge itself.
        app.setUnbindServiceCallsOnServiceDisconnected(false);
        for (int cycle = 0; cycle < 2; cycle++) {
            assertEquals(cycle == 0, bridge.serviceBound);
            assertEquals(0, VpnBridge.connect(CONFIG));
            Intent start = app.getNextStartedService();
            // On the second cycle the service is unbound, so connect first sends a START_SERVICE
            // intent to bind again, ahead of ACTION_MAIN.
            if (cycle == 1) {
                assertEquals("de.blinkt.openvpn.START_SERVICE", start.getAction());
                start = app.getNextStartedService();
            }
            assertEquals(Intent.ACTION_MAIN, start.getAction());
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(bridge.serviceBound);
            String uuid = bridge.currentProfile.getUUID().toString();
            assertNotNull(ProfileManager.get(bridge.context, uuid));
            VpnBridge.disconnect();
            assertEquals("onVpnStateChanged DISCONNECTING", lastNativeLine());
            bridge.executor.submit(() -> {}).get();
            assertNull(ProfileManager.get(bridge.context, uuid));
            assertNull(bridge.currentProfile);
            // The stub service is not run here, so this DISCONNECT_VPN intent reports nothing; the
            // DISCONNECTED checked below comes from the bridge.
            assertEquals(OpenVPNService.DISCONNECT_VPN, app.getNextStartedService().getAction());
            assertEquals(OpenVPNService.class.getName(), app.getNextStoppedService().getComponent().getClassName());
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(bridge.serviceBound);
            assertTrue(app.getUnboundServiceConnections().contains(bridge.serviceConnection));
            assertEquals("onVpnStateChanged DISCONNECTING", lastNativeLine());
            // DISCONNECTED is posted to the main looper with a delay of up to 500 ms after
            // unbinding, so it appears only after this idle.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertEquals("onVpnStateChanged DISCONNECTED", lastNativeLine());
            assertFalse(bridge.connecting || bridge.disconnecting);
        }
    }
}
