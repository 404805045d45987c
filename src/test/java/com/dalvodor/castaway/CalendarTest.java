/*
 * Checks the calendar mode of the main screen. Two album photos are stamped with last-modified
 * times on the 3rd and the 20th of the current month, and the calendar is expected to show them on
 * those days. The Picasa photo feed is expected to be fetched page by page until a page comes back
 * empty. Recreating the activity drops back to the local gallery fragment. picasaFolder supplies
 * the album files for the base class, and day builds the matching dates.
 */
package com.dalvodor.castaway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.roomorama.caldroid.CaldroidFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Date;

/** The calendar shows the user's Picasa photos on their days. */
public class CalendarTest extends AppTest {

    /**
     * Builds a date in the current month and year at the given hour, with minutes to milliseconds
     * zeroed, so day(3, 14) is 14:00:00.000 on the 3rd. Under the default lenient Calendar, a day
     * past the month's length rolls into the next month.
     */
    private static Date day(int dayOfMonth, int hour) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    @Override
    protected File picasaFolder() throws Exception {
        File albums = folder.newFolder("picasa");
        File trip = new File(albums, "Trip");
        trip.mkdir();
        File home = new File(albums, "Home");
        home.mkdir();
        // The sample files are copied under new album and file names, so the URLs asserted below
        // come from this folder and not from the sample layout.
        Files.copy(new File("stubs/sample/picasa/Beach/sea.png").toPath(), new File(trip, "lake.png").toPath());
        // The modified time is set after the copy so that it places the photo on the 3rd; a copy
        // alone would carry the copy time.
        new File(trip, "lake.png").setLastModified(day(3, 14).getTime());
        Files.copy(new File("stubs/sample/picasa/Hiking/summit.png").toPath(), new File(home, "garden.png").toPath());
        new File(home, "garden.png").setLastModified(day(20, 9).getTime());
        return albums;
    }

    private static CaldroidFragment calendar(MainActivity main) {
        return (CaldroidFragment) main.getSupportFragmentManager().findFragmentById(R.id.calendarLayout);
    }

    @Test
    public void theCalendarShowsEachPhotoOnItsDayAndStopsPagingAtAnEmptyPage() throws Exception {
        AppEnvironment.addGoogleAccount(AppEnvironment.GOOGLE_ACCOUNT);
        final MainActivity main = launch();
        shadowOf(main).clickMenuItem(R.id.action_calendar_view);
        // Photos arrive asynchronously, so this waits until the fragment exists and the 20th has
        // an image; the following 500 ms lets any later page request finish before requests are
        // counted.
        AppEnvironment.idleUntil(() -> calendar(main) != null && calendar(main).getImageUrlForDate(day(20, 0)) != null);
        AppEnvironment.idleFor(500);
        CaldroidFragment calendar = calendar(main);
        String files = environment.picasa.getBaseUrl() + "files/";
        // Lookups use hour 0 although the files were stamped at 14:00 and 9:00, so the calendar
        // must match by day and not by exact time. The 4th has no photo and gives null.
        assertEquals(files + "Trip/lake.png", calendar.getImageUrlForDate(day(3, 0)));
        assertEquals(files + "Home/garden.png", calendar.getImageUrlForDate(day(20, 0)));
        assertNull(calendar.getImageUrlForDate(day(4, 0)));

        String feed = "/data/feed/api/user/default?";
        // Each feed page is requested once, first at start-index 1 and then at 101. With two
        // photos the second page is empty, and that stops paging, so 201 is never requested.
        assertEquals(1, environment.requests.stream().filter(r -> r.startsWith(feed) && r.contains("kind=photo") && r.contains("start-index=1&")).count());
        assertEquals(1, environment.requests.stream().filter(r -> r.startsWith(feed) && r.contains("kind=photo") && r.contains("start-index=101&")).count());
        assertFalse(environment.requests.stream().anyMatch(r -> r.contains("start-index=201&")));

        // The folder view brings the Google+ albums back.
        shadowOf(main).clickMenuItem(R.id.action_folder_view);
        // The folder view must list the albums again, with Home first.
        assertEquals("Home", title(pageGrid(main, 2), 0));
    }

    @Test
    public void recreatingTheActivityWhileTheCalendarShowsReturnsToTheGallery() throws Exception {
        AppEnvironment.addGoogleAccount(AppEnvironment.GOOGLE_ACCOUNT);
        // setup takes the activity through create, start and resume, so the options menu exists
        // before the click.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(controller.get()).clickMenuItem(R.id.action_calendar_view);
        AppEnvironment.idleFor(500);
        // recreate destroys and rebuilds the activity as a configuration change does. Afterwards
        // the container must hold LocalMediaFragment and not the calendar.
        controller.recreate();
        AppEnvironment.idleFor(500);
        assertTrue(controller.get().getSupportFragmentManager().findFragmentById(R.id.container)
                instanceof MainActivity.LocalMediaFragment);
    }
}
