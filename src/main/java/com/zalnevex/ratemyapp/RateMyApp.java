/*
 * Decides on each launch whether to ask for a rating. appLaunched counts the launch through
 * PreferencesManager and shows the dialog once the count reaches launchesBeforeAlert, unless the
 * prompt is disabled. All three buttons go to one RatingRequestListener holding the rate action.
 */
package com.zalnevex.ratemyapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import com.zalnevex.ratemyapp.actions.Action;
import com.zalnevex.ratemyapp.listeners.RatingRequestListener;

/**
 * Counts launches and, from the configured launch on, asks the user to rate the app.
 */
public class RateMyApp {

    private final Activity activity;
    private final int launchesBeforeAlert;
    private final PreferencesManager preferencesManager;

    /**
     * Package-private: instances come from RateMyAppBuilder.build.
     */
    RateMyApp(Activity activity, int launchesBeforeAlert) {
        this.activity = activity;
        this.launchesBeforeAlert = launchesBeforeAlert;
        this.preferencesManager = PreferencesManager.buildFromContext(activity);
    }

    public void appLaunched() {
        int launches = preferencesManager.incrementLaunches();
        // With launchesBeforeAlert 3, launches 1 and 2 pass silently, and every launch from the
        // third on shows the dialog until it is disabled or the count is reset.
        if (!preferencesManager.isAlertDisabled() && launches >= launchesBeforeAlert) {
            showRatingDialog();
        }
    }

    private void showRatingDialog() {
        Action rateAction = new Action() {
            @Override
            public void execute() {
                // Disabled before the store opens, so the prompt stays off even if that start
                // fails.
                preferencesManager.disableAlert();
                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + activity.getPackageName())));
            }
        };
        RatingRequestListener listener = new RatingRequestListener(rateAction, activity);
        new AlertDialog.Builder(activity)
                .setTitle("Rate this app")
                .setMessage("If you enjoy it, please take a moment to rate it. Thanks for your support!")
                .setPositiveButton("Rate it", listener)
                .setNegativeButton("No, thanks", listener)
                .setNeutralButton("Later", listener)
                .show();
    }
}
