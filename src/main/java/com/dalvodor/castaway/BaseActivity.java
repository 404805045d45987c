package com.dalvodor.castaway;

import android.content.Context;
import android.content.Intent;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

import com.dalvodor.castaway.free.BuildConfig;
import com.dalvodor.castaway.settings.CastPreference;
import com.dalvodor.castaway.utils.DialogHelper;

/**
 * Common base of the activities: the premium check and the settings and remove-ads menu items.
 */
public class BaseActivity extends ActionBarActivity {

    /**
     * The paid build is the one whose package is not the free one.
     */
    public static boolean isPremiumVersion(Context context) {
        return !BuildConfig.PACKAGE_NAME.equals(context.getPackageName());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.settings:
            startActivity(new Intent(this, CastPreference.class));
            return true;
        case R.id.action_remove_ads:
            DialogHelper.showPurchasePremiumDialog(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
