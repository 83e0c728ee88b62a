// Stand-in for Firebase Performance's app start trace, a performance service: it sends nothing and
// writes each start time to the log.
package com.google.firebase.perf.metrics;

import android.os.SystemClock;
import android.util.Log;

public class AppStartTrace {
    private static final String TAG = "AppStartTrace";

    public static void setLauncherActivityOnCreateTime(String activity) {
        Log.i(TAG, activity + " onCreate at " + SystemClock.uptimeMillis());
    }

    public static void setLauncherActivityOnStartTime(String activity) {
        Log.i(TAG, activity + " onStart at " + SystemClock.uptimeMillis());
    }

    public static void setLauncherActivityOnResumeTime(String activity) {
        Log.i(TAG, activity + " onResume at " + SystemClock.uptimeMillis());
    }
}
