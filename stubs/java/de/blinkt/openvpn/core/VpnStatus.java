// Stand-in for the OpenVPN client library's VpnStatus: fans states and log lines out to listeners.
package de.blinkt.openvpn.core;

import android.content.Intent;

import java.util.concurrent.CopyOnWriteArrayList;

public class VpnStatus {
    private static final CopyOnWriteArrayList<StateListener> stateListeners = new CopyOnWriteArrayList<>();
    private static final CopyOnWriteArrayList<LogListener> logListeners = new CopyOnWriteArrayList<>();

    public interface StateListener {
        void updateState(String state, String logMessage, int localizedResId, ConnectionStatus level,
                Intent intent);

        void setConnectedVPN(String uuid);
    }

    public interface LogListener {
        void newLog(LogItem logItem);
    }

    public static void addStateListener(StateListener listener) {
        stateListeners.addIfAbsent(listener);
    }

    public static void addLogListener(LogListener listener) {
        logListeners.addIfAbsent(listener);
    }

    /** Sends the state to every state listener and "state: message" to every log listener. */
    public static void updateStateString(String state, String message, ConnectionStatus level) {
        for (StateListener l : stateListeners) {
            l.updateState(state, message, 0, level, null);
        }
        LogItem item = new LogItem(state + ": " + message);
        for (LogListener l : logListeners) {
            l.newLog(item);
        }
    }

    public static void setConnectedVPN(String uuid) {
        for (StateListener l : stateListeners) {
            l.setConnectedVPN(uuid);
        }
    }
}
