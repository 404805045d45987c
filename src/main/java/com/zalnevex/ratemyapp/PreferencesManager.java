package com.zalnevex.ratemyapp;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the rating prompt's state: launches since the first launch, its timestamp, and whether the
 * prompt is disabled.
 */
public class PreferencesManager {

    private static final String PREFS_NAME = "ratemyapp";
    private static final String KEY_LAUNCHES = "launches";
    private static final String KEY_FIRST_LAUNCH = "first_launch";
    private static final String KEY_DISABLED = "disabled";

    private final SharedPreferences prefs;

    private PreferencesManager(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public static PreferencesManager buildFromContext(Context context) {
        return new PreferencesManager(context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE));
    }

    /** Counts one launch and returns the launches since the first launch, this one included. */
    public int incrementLaunches() {
        if (!prefs.contains(KEY_FIRST_LAUNCH)) {
            resetFirstLaunchTimestamp();
        }
        int launches = prefs.getInt(KEY_LAUNCHES, 0) + 1;
        prefs.edit().putInt(KEY_LAUNCHES, launches).apply();
        return launches;
    }

    public boolean isAlertDisabled() {
        return prefs.getBoolean(KEY_DISABLED, false);
    }

    public void disableAlert() {
        prefs.edit().putBoolean(KEY_DISABLED, true).apply();
    }

    /** Starts counting again from now, so the prompt comes back after further launches. */
    public void resetFirstLaunchTimestamp() {
        prefs.edit().putLong(KEY_FIRST_LAUNCH, System.currentTimeMillis()).putInt(KEY_LAUNCHES, 0).apply();
    }
}
