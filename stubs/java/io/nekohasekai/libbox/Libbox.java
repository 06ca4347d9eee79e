// Stand-in for the core's static entry points: setup and the error-output redirect.
package io.nekohasekai.libbox;

import java.io.FileOutputStream;
import java.io.PrintStream;

public final class Libbox {
    public static volatile String basePath;
    public static volatile String workingPath;
    public static volatile String tempPath;
    public static volatile String stderrPath;
    private static PrintStream stderr;

    private Libbox() {}

    public static void setup(SetupOptions options) throws Exception {
        if (options == null) throw new IllegalArgumentException("setup: missing options");
        basePath = options.getBasePath();
        workingPath = options.getWorkingPath();
        tempPath = options.getTempPath();
    }

    /** Appends the core's error output to path from now on. */
    public static synchronized void redirectStderr(String path) throws Exception {
        // Only this stub's own logError lines reach the file; the library redirects the process's
        // native error output.
        PrintStream out = new PrintStream(new FileOutputStream(path, true), true, "UTF-8");
        if (stderr != null) stderr.close();
        stderr = out;
        stderrPath = path;
    }

    static synchronized void logError(String message) {
        (stderr != null ? stderr : System.err).println("ERROR " + message);
    }
}
