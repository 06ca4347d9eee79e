// Stand-in for the core's connection owner value.
package io.nekohasekai.libbox;

public final class ConnectionOwner {
    public int userId;
    public String userName;
    public String processPath;
    public String androidPackageName;

    public void setUserId(int v) { userId = v; }
    public void setUserName(String v) { userName = v; }
    public void setProcessPath(String v) { processPath = v; }
    public void setAndroidPackageName(String v) { androidPackageName = v; }
}
