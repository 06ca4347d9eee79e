// Stand-in for the core's command server callback interface, which the app implements.
package io.nekohasekai.libbox;

public interface CommandServerHandler {
    SystemProxyStatus getSystemProxyStatus();
    void serviceReload();
    void serviceStop();
    void setSystemProxyEnabled(boolean isEnabled);
    void writeDebugMessage(String message);
}
