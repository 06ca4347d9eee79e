package com.jalveto;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Process;
import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class JalveToActivityTest {

    static String nativeLines() {
        StringBuilder sb = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("JalveToNative")) sb.append(item.msg).append('\n');
        return sb.toString();
    }

    @Test
    public void launch() {
        JalveToActivity activity = Robolectric.buildActivity(JalveToActivity.class).setup().get();
        assertSame(activity, JalveToActivity.s_activity);
        assertTrue(nativeLines(), nativeLines().contains("nativeVerifySignature "
                + JalveToApplication.sha256Hex(TestJalveToApplication.CERT) + " refused"));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertNotNull(VpnBridge.instance);
    }
}
