/*
 * Checks JalveToActivity launch, the application's signature check and the VPN permission request,
 * reading native calls back from the JalveToNative log tag. In this environment launch logs the
 * native check as refused for CERT_SHA256 and the process is recorded as killed, yet s_activity
 * and VpnBridge.instance are still set. The signature test drives JalveToApplication's static
 * fields directly and restores signatureFailed so later tests in the same JVM start clean.
 */
package com.jalveto;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Process;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class JalveToActivityTest {
    /**
     * The lowercase hex SHA-256 fingerprint the application is expected to compute for the test
     * signing certificate; both launch and signatureCheckBranches compare against it.
     */
    static final String CERT_SHA256 = "3adde01b2de54e88794048d551bb986bc1b2b85dd0101e8081e709c4a6ab57ed";

    /**
     * Joins every message logged under JalveToNative, one per line; the other test classes in this
     * package read native callbacks through it.
     */
    static String nativeLines() {
        StringBuilder sb = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("JalveToNative")) sb.append(item.msg).append('\n');
        return sb.toString();
    }

    @Test
    public void launch() {
        ActivityController<JalveToActivity> controller = Robolectric.buildActivity(JalveToActivity.class).setup();
        assertSame(controller.get(), JalveToActivity.s_activity);
        assertTrue(ShadowLog.getLogsForTag("JalveToActivity").isEmpty());
        String refused = "nativeVerifySignature " + CERT_SHA256 + " refused\n";
        assertEquals(refused, nativeLines());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertNotNull(VpnBridge.instance);
        // A recreated activity in the same process is checked again with the same fingerprint.
        controller.recreate();
        assertEquals(refused + refused, nativeLines());
    }

    @Test
    public void signatureCheckBranches() {
        assertEquals(CERT_SHA256, JalveToApplication.cachedSignatureSha256);
        // A null cached fingerprint must also end with the process killed.
        JalveToApplication.cachedSignatureSha256 = null;
        JalveToApplication.runSignatureVerification();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));

        Application app = RuntimeEnvironment.getApplication();
        // Clearing signingInfo makes precomputeSignature set signatureFailed, after which even the
        // expected fingerprint leads to a kill and the cached value is left as it was.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signingInfo = null;
        ReflectionHelpers.callInstanceMethod(JalveToApplication.class, app, "precomputeSignature");
        try {
            assertTrue(JalveToApplication.signatureFailed);
            ShadowProcess.reset();
            JalveToApplication.cachedSignatureSha256 = CERT_SHA256;
            JalveToApplication.runSignatureVerification();
            assertTrue(ShadowProcess.wasKilled(Process.myPid()));
            assertEquals(CERT_SHA256, JalveToApplication.cachedSignatureSha256);
        } finally {
            // signatureFailed is static, so it is reset in finally whatever the assertions do.
            JalveToApplication.signatureFailed = false;
        }
        // None of these branches reach the native log.
        assertEquals("", nativeLines());
    }

    @Test
    public void vpnPermissionRequest() {
        ActivityController<JalveToActivity> controller = Robolectric.buildActivity(JalveToActivity.class).setup();
        JalveToActivity activity = controller.get();
        ShadowLog.clear();
        JalveToActivity.requestVpnPermission();
        // Request code 100 marks the permission request; onActivityResult reports only that code,
        // so the call with 7 logs nothing.
        assertEquals(100, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        assertEquals("", nativeLines());

        activity.onActivityResult(100, Activity.RESULT_OK, null);
        activity.onActivityResult(100, Activity.RESULT_CANCELED, null);
        activity.onActivityResult(7, Activity.RESULT_OK, null);
        assertEquals("onVpnPermissionResult true\nonVpnPermissionResult false\n", nativeLines());

        ShadowLog.clear();
        // A null prepare result means permission is already held, so no activity starts and true
        // is reported at once.
        ShadowVpnService.setPrepareResult(null);
        JalveToActivity.requestVpnPermission();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals("onVpnPermissionResult true\n", nativeLines());

        controller.destroy();
        // Destroying the activity clears the static reference.
        assertNull(JalveToActivity.s_activity);
    }
}
