// Stand-in for the core's system proxy status value.
package io.nekohasekai.libbox;

public final class SystemProxyStatus {
    public boolean available;
    public boolean enabled;

    public void setAvailable(boolean v) { available = v; }
    public void setEnabled(boolean v) { enabled = v; }
}
