// Stand-in for the core's one-time setup options.
package io.nekohasekai.libbox;

public final class SetupOptions {
    public String basePath;
    public String workingPath;
    public String tempPath;
    public boolean fixAndroidStack;
    public boolean debug;

    public void setBasePath(String v) { basePath = v; }
    public void setWorkingPath(String v) { workingPath = v; }
    public void setTempPath(String v) { tempPath = v; }
    public void setFixAndroidStack(boolean v) { fixAndroidStack = v; }
    public void setDebug(boolean v) { debug = v; }

    public String getBasePath() { return basePath; }
    public String getWorkingPath() { return workingPath; }
    public String getTempPath() { return tempPath; }
}
