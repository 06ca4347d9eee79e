// Stand-in for the OpenVPN client library's LogItem: one log line.
package de.blinkt.openvpn.core;

public class LogItem {
    private final String mMessage;

    public LogItem(String message) {
        mMessage = message;
    }

    public String getString() {
        return mMessage;
    }
}
