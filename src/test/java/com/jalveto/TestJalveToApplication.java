package com.jalveto;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import org.robolectric.shadow.api.Shadow;

/**
 * Robolectric starts this in place of the manifest's JalveToApplication: the same Application in a
 * package signed with a test certificate, as an installed APK is.
 */
public class TestJalveToApplication extends JalveToApplication {
    static final byte[] CERT = {0x30, (byte) 0x82, 0x01, 0x0a};

    @Override
    public void onCreate() {
        SigningInfo signingInfo = Shadow.newInstanceOf(SigningInfo.class);
        shadowOf(signingInfo).setSignatures(new Signature[] {new Signature(CERT)});
        shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName()).signingInfo = signingInfo;
        super.onCreate();
    }
}
