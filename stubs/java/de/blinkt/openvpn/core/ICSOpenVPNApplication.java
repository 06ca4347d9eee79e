// Stand-in for the OpenVPN client library's Application base class.
package de.blinkt.openvpn.core;

import android.app.Application;

public class ICSOpenVPNApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
    }
}
