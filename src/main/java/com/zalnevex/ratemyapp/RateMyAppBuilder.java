/*
 * Collects the prompt's launch threshold, 3 unless set, and builds a RateMyApp for an activity.
 */
package com.zalnevex.ratemyapp;

import android.app.Activity;

public class RateMyAppBuilder {

    private int launchesBeforeAlert = 3;

    public RateMyAppBuilder setLaunchesBeforeAlert(int launches) {
        launchesBeforeAlert = launches;
        return this;
    }

    public RateMyApp build(Activity activity) {
        return new RateMyApp(activity, launchesBeforeAlert);
    }
}
