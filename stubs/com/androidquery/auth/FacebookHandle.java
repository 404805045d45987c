/* Stand-in for android-query's FacebookHandle (missing from the android-query 0.25.9 jar; the
 * Facebook sign-in is not served by any registry): signs in at once. The token is a random id
 * made once per install and kept in the default SharedPreferences under "facebook_token"; every
 * request made through AQuery.auth(handle) gets it as the query parameter access_token. */
package com.androidquery.auth;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.androidquery.callback.AbstractAjaxCallback;
import com.androidquery.callback.AjaxStatus;

import java.util.UUID;

public class FacebookHandle extends AccountHandle {

    private static final String PREF_TOKEN = "facebook_token";
    private static final Object sLock = new Object();

    private final Activity mActivity;
    private final String mToken;

    public FacebookHandle(Activity activity, String appId, String permissions) {
        mActivity = activity;
        mToken = loadToken(activity);
    }

    private static String loadToken(Activity activity) {
        synchronized (sLock) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            String token = prefs.getString(PREF_TOKEN, null);
            if (token == null) {
                token = UUID.randomUUID().toString();
                prefs.edit().putString(PREF_TOKEN, token).commit();
            }
            return token;
        }
    }

    public String getToken() {
        return mToken;
    }

    @Override
    public boolean authenticated() {
        return true;
    }

    /** Not reached while authenticated() is true; lets waiting requests go on. */
    @Override
    protected void auth() {
        success(mActivity);
    }

    @Override
    public boolean expired(AbstractAjaxCallback<?, ?> cb, AjaxStatus status) {
        int code = status.getCode();
        return code == 401 || code == 403;
    }

    /** The token does not change, so the request is just run again. */
    @Override
    public boolean reauth(AbstractAjaxCallback<?, ?> cb) {
        return true;
    }

    /** AQuery asks this for the address it really fetches; the cache key stays without token. */
    @Override
    public String getNetworkUrl(String url) {
        if (url == null || url.contains("?access_token=") || url.contains("&access_token=")) {
            return url;
        }
        return url + (url.indexOf('?') >= 0 ? "&" : "?") + "access_token=" + mToken;
    }
}
