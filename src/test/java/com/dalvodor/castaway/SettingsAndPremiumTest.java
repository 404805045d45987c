/*
 * Checks the settings screen and how it shapes the local image grid, and the premium split in the
 * free build. Premium is decided by the package name. The free build shows an ad view and a
 * remove-ads item that leads to the paid app's store page, while a context reporting the paid
 * package counts as premium.
 */
package com.dalvodor.castaway;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Color;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.dalvodor.castaway.browser.ImageListAdapter;
import com.dalvodor.castaway.settings.CastPreference;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The settings screen and its effect on the grids; premium in the free build. */
public class SettingsAndPremiumTest extends AppTest {

    @Test
    @SuppressWarnings("deprecation")
    public void settingsOpenFromTheMenuAndFileNamesChangeTheGrid() throws Exception {
        image("photo.png", Color.RED, 8, 8, 1000000000000L);
        MainActivity main = launch();
        GridView grid = grid(main, ImageListAdapter.class, 1);
        // By default the grid has 3 columns and file names are hidden.
        assertEquals(3, grid.getNumColumns());
        assertEquals(View.GONE, grid.getChildAt(0).findViewById(R.id.textViewFileName).getVisibility());

        shadowOf(main).clickMenuItem(R.id.settings);
        CastPreference settings = nextActivity(CastPreference.class);
        ListPreference quality = (ListPreference) settings.findPreference("prefs_gplus_video_quality");
        // Video quality defaults to 5, among the choices 2 to 5.
        assertEquals("5", quality.getValue());
        assertArrayEquals(new CharSequence[] { "2", "3", "4", "5" }, quality.getEntryValues());
        // Written straight to preferences. The grid reads it at launch, so a new launch is needed
        // to see 2 columns and visible names.
        PreferenceManager.getDefaultSharedPreferences(settings).edit().putBoolean("prefDisplayFileNames", true).commit();

        main = launch();
        grid = grid(main, ImageListAdapter.class, 1);
        assertEquals(2, grid.getNumColumns());
        assertEquals(View.VISIBLE, grid.getChildAt(0).findViewById(R.id.textViewFileName).getVisibility());
    }

    @Test
    public void theFreeBuildShowsAdsAndRemoveAdsLeadsToThePaidAppsStorePage() throws Exception {
        MainActivity main = launch();
        assertFalse(BaseActivity.isPremiumVersion(main));
        // In the free build the ad container holds a single child.
        assertEquals(1, ((LinearLayout) main.findViewById(R.id.admob)).getChildCount());
        assertTrue(shadowOf(main).getOptionsMenu().findItem(R.id.action_remove_ads).isVisible());

        shadowOf(main).clickMenuItem(R.id.action_remove_ads);
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.dalvodor.castaway", store.getDataString());
    }

    @Test
    public void onlyABuildWithTheAppsOwnPackageIsPremium() {
        // Only getPackageName is overridden, so the package name alone must make the check true.
        Context paid = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public String getPackageName() {
                return "com.dalvodor.castaway";
            }
        };
        assertTrue(BaseActivity.isPremiumVersion(paid));
        assertFalse(BaseActivity.isPremiumVersion(RuntimeEnvironment.getApplication()));
    }
}
