/*
 * Shows the free build's two upgrade prompts, which differ only in their message. Both use one
 * builder: a title, the given message, a buy button that opens the paid app's store page, and a
 * dismiss button with no action.
 */
package com.dalvodor.castaway.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.dalvodor.castaway.R;

/**
 * Purchase dialogs of the free build. Buying opens the store page of the paid app.
 */
public class DialogHelper {

    /**
     * Package of the paid build, placed into the store link.
     */
    public static final String PREMIUM_PACKAGE = "com.dalvodor.castaway";

    public static void showPurchasePremiumDialog(Activity activity) {
        showDialog(activity, R.string.premium_message);
    }

    public static void showSocialPurchasePremiumDialog(Activity activity) {
        showDialog(activity, R.string.premium_social_message);
    }

    private static void showDialog(final Activity activity, int messageId) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.premium_title)
                .setMessage(messageId)
                .setPositiveButton(R.string.premium_buy, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Requires an installed app that handles market: links. The dialog's own
                        // activity starts it.
                        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + PREMIUM_PACKAGE)));
                    }
                })
                .setNegativeButton(R.string.premium_not_now, null)
                .show();
    }
}
