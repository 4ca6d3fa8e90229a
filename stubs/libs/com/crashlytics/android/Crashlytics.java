// Stand-in for the crash reporting service's client library, which no registry here serves.
// It sends nothing anywhere: log() writes the line to the Android log.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    public static void log(String msg) {
        Log.i("Crashlytics", msg);
    }
}
