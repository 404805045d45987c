/*
 * Builds the app's world through AppEnvironment and adds the Google account, then launches
 * MainActivity. After each step the main looper runs for some seconds of real time, so background
 * loads and the local servers' replies reach the screen. The optional drawer click and page change
 * come before the printout and the screenshot. The finally block stops the environment even when a
 * step throws, so the servers close and the cast and image-loader singletons are reset.
 */
package com.dalvodor.castaway;

import android.content.Intent;
import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start command (README): runs the app in Robolectric over the stand-ins, launches
 * MainActivity as a launcher would, and saves a screenshot as target/start.png. -Dsection=1 or 2
 * picks Google+ or Facebook in the drawer first, -Dpage=1 the VIDEOS page.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        AppEnvironment environment = AppEnvironment.startWithSamples();
        // Added before the activity is built, so the account is already there when the app first
        // asks AccountManager.
        AppEnvironment.addGoogleAccount(AppEnvironment.GOOGLE_ACCOUNT);
        try {
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName());
            // setup() drives the activity through create, start and resume and makes it visible,
            // as a launcher start would.
            MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
            AppEnvironment.idleFor(3000);
            // Integer.getInteger reads -Dsection; when it is missing or not a number the result is
            // 0 and the default section stays.
            int section = Integer.getInteger("section", 0);
            if (section != 0) {
                ListView drawer = (ListView) activity.findViewById(R.id.navigation_drawer);
                // getChildAt takes the on-screen child, which matches the item position only while
                // the list shows its first entry at the top; the section number is passed as both
                // position and id.
                drawer.performItemClick(drawer.getChildAt(section), section, section);
                AppEnvironment.idleFor(5000);
            }
            ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
            if (Integer.getInteger("page", 0) == 1) {
                // Passing false jumps to the page without a scroll animation that the looper would
                // have to run.
                pager.setCurrentItem(1, false);
                AppEnvironment.idleFor(3000);
            }
            System.out.println("Title:    " + activity.getSupportActionBar().getTitle());
            System.out.println("Subtitle: " + activity.getSupportActionBar().getSubtitle());
            if (pager != null && pager.getAdapter() != null) {
                System.out.println("Pages:    " + pager.getAdapter().getPageTitle(0) + " / " + pager.getAdapter().getPageTitle(1));
            }
            printGrids(activity.getWindow().getDecorView());
            File screenshot = new File("target/start.png");
            AppEnvironment.screenshot(activity, screenshot);
            System.out.println("Screenshot: " + screenshot.getAbsolutePath());
        } finally {
            environment.stop();
        }
    }

    /** Prints the items of each grid on the screen (an off-screen page loads when it is shown). */
    private static void printGrids(View view) {
        // isShown needs every ancestor to be visible, and getGlobalVisibleRect is false for a view
        // clipped wholly off screen, so the pager's hidden page fails here; such a grid, being a
        // ViewGroup, is then only walked through below.
        if (view instanceof GridView && view.isShown() && view.getGlobalVisibleRect(new Rect())) {
            GridView grid = (GridView) view;
            StringBuilder titles = new StringBuilder();
            // getChildCount counts only the item views laid out on screen, while getCount is the
            // adapter's total, so 30 items with 12 showing prints 30 and twelve names.
            for (int i = 0; i < grid.getChildCount(); i++) {
                TextView title = (TextView) grid.getChildAt(i).findViewById(R.id.textViewFileName);
                titles.append(i == 0 ? "" : ", ").append(title.getText());
            }
            System.out.println("Grid:     " + grid.getCount() + " items: " + titles);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printGrids(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
