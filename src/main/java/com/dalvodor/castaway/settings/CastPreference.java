package com.dalvodor.castaway.settings;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.dalvodor.castaway.R;

/**
 * The settings screen: file names in the grids and the Google+ video quality. It also keeps the
 * first-time hint flag.
 */
public class CastPreference extends PreferenceActivity {

    private static final String FTU_SHOWN_KEY = "ftu_shown";

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }

    public static boolean isFtuShown(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(FTU_SHOWN_KEY, false);
    }

    public static void setFtuShown(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(FTU_SHOWN_KEY, true).apply();
    }
}
