/* Stand-in for Crashlytics (not served by any registry): crash reporting that reports nothing. */
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

public class Crashlytics {

    private Crashlytics() {
    }

    public static void start(Context context) {
        Log.i("Crashlytics", "crash reporting started (stand-in, nothing is sent)");
    }
}
