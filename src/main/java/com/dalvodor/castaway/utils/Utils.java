package com.dalvodor.castaway.utils;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.dalvodor.castaway.CastApplication;

import java.util.Locale;

public class Utils {

    private static final String TAG = "Utils";

    /**
     * The address of the app's own file server on the wifi network, e.g. http://192.168.1.5:8080/
     */
    public static String getServerUrl(Context context) {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        int ip = wifi.getConnectionInfo().getIpAddress();
        return String.format(Locale.US, "http://%d.%d.%d.%d:%d/", ip & 0xff, (ip >> 8) & 0xff,
                (ip >> 16) & 0xff, (ip >> 24) & 0xff, CastApplication.SERVER_PORT);
    }

    /** Base address of the Picasa feeds, https://picasaweb.google.com/ unless set otherwise. */
    public static String getPicasaBaseUrl(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString("prefs_picasa_base_url", "https://picasaweb.google.com/");
    }

    /** Base address of the Facebook Graph API, https://graph.facebook.com/ unless set otherwise. */
    public static String getGraphBaseUrl(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString("prefs_graph_base_url", "https://graph.facebook.com/");
    }

    public static void showToast(Context context, int resourceId) {
        Toast.makeText(context, context.getString(resourceId), Toast.LENGTH_LONG).show();
    }

    public static void handleException(Context context, Exception e) {
        Log.e(TAG, "Error", e);
        Toast.makeText(context, e.getMessage() != null ? e.getMessage() : e.toString(),
                Toast.LENGTH_LONG).show();
    }
}
