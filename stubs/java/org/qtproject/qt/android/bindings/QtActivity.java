// Stand-in for Qt's QtActivity, the host of this app's Qt (C++) UI, which is neither served nor in
// this repo. Like Qt, its onCreate loads the app's native library (here stubs/native/jalveto.c,
// which stands in for the Qt program's JNI side), so the activity's own code runs around it.
package org.qtproject.qt.android.bindings;

import android.app.Activity;
import android.os.Bundle;

public class QtActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        System.loadLibrary("jalveto");
    }
}
