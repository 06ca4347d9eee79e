/*
 * Answers libbox command-server requests for the app. System proxy is always reported as
 * unavailable and disabled. Reload, proxy toggling and debug messages do nothing, and a stop
 * request is passed to the running SingBoxService.
 */
package com.jalveto;

import io.nekohasekai.libbox.CommandServerHandler;
import io.nekohasekai.libbox.SystemProxyStatus;

// ── CommandServerHandler 实现 ────────────────────────────────────────────────

public final class ServiceHandler implements CommandServerHandler {
    @Override
    public final SystemProxyStatus getSystemProxyStatus() {
        SystemProxyStatus status = new SystemProxyStatus();
        status.setAvailable(false);
        status.setEnabled(false);
        return status;
    }

    @Override
    public final void serviceReload() {}

    @Override
    public final void serviceStop() {
        // The static instance is read once into a local, so the null check and the call use the
        // same object. With no instance, stop does nothing.
        SingBoxService instance = SingBoxService.sInstance;
        if (instance != null) {
            instance.doStop(null);
        }
    }

    @Override
    public final void setSystemProxyEnabled(boolean isEnabled) {}

    @Override
    public final void writeDebugMessage(String message) {}
}
