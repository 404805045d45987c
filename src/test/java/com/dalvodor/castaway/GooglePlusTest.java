package com.dalvodor.castaway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.widget.GridView;

import com.dalvodor.castaway.browser.PicasaImageListAdapter;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 5: Google+ albums, images and videos over the Picasa stand-in. */
public class GooglePlusTest extends AppTest {

    private MainActivity openGooglePlus() throws Exception {
        AppEnvironment.addGoogleAccount(AppEnvironment.GOOGLE_ACCOUNT);
        MainActivity main = launch();
        openSection(main, 1);
        return main;
    }

    /** Opens the album at that position of the shown page's albums and returns the album's grid. */
    private GridView openAlbum(MainActivity main, int album, int items) throws Exception {
        GridView albums = pageGrid(main, 2);
        tap(albums, album);
        GridView grid = grid(main, PicasaImageListAdapter.class, items);
        assertTrue(grid != albums);
        return grid;
    }

    @Test
    public void albumsShowOnBothPagesAndBackReturnsToThem() throws Exception {
        MainActivity main = openGooglePlus();
        assertEquals("Google+", main.getSupportActionBar().getSubtitle());
        assertEquals(AppEnvironment.GOOGLE_ACCOUNT, CastApplication.getPicasaAuthAccount());
        GridView albums = pageGrid(main, 2);
        assertEquals(2, albums.getAdapter().getCount());
        assertEquals("Beach", title(albums, 0));
        assertEquals("Hiking", title(albums, 1));

        GridView beach = openAlbum(main, 0, 3);
        assertEquals(3, beach.getAdapter().getCount());
        main.onBackPressed();
        AppEnvironment.idleFor(200);
        assertEquals(albums, grid(main, PicasaImageListAdapter.class, 2));

        pager(main).setCurrentItem(1);
        AppEnvironment.idleFor(1500);
        assertEquals("Hiking", title(pageGrid(main, 2), 1));
    }

    @Test
    public void anAlbumsImagesPageUntilAnEmptyPageAndATappedImageIsCast() throws Exception {
        MainActivity main = openGooglePlus();
        GridView beach = openAlbum(main, 0, 3);
        AppEnvironment.idleFor(500);
        String album = "/data/feed/api/user/default/albumid/Beach?";
        assertEquals(1, environment.requests.stream().filter(r -> r.startsWith(album) && r.contains("start-index=1&")).count());
        assertEquals(1, environment.requests.stream().filter(r -> r.startsWith(album) && r.contains("start-index=101&")).count());
        assertFalse(environment.requests.stream().anyMatch(r -> r.contains("start-index=201&")));
        assertEquals(3, beach.getAdapter().getCount());

        click(main, "Cast");
        tap(beach, 1);
        PicasaViewActivity viewer = nextActivity(PicasaViewActivity.class);
        String second = environment.picasa.getBaseUrl() + "files/Beach/" + title(beach, 1);
        assertEquals(second, device().getLastContentUrl());

        ((ViewPager) viewer.findViewById(R.id.pager)).setCurrentItem(2);
        AppEnvironment.idleFor(100);
        AppEnvironment.idleFor(1000);
        assertEquals(environment.picasa.getBaseUrl() + "files/Beach/" + title(beach, 2), device().getLastContentUrl());
        // Near the end of the list the viewer asks for the page after the grid's last one.
        assertTrue(environment.requests.stream().anyMatch(r -> r.startsWith(album) && r.contains("start-index=201&")));
    }

    @Test
    public void aTappedVideoIsCastAtTheChosenQuality() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("prefs_gplus_video_quality", "3").commit();
        MainActivity main = openGooglePlus();
        click(main, "Cast");
        pager(main).setCurrentItem(1);
        AppEnvironment.idleFor(1500);
        GridView videos = openAlbum(main, 1, 2);
        tap(videos, 0);
        assertEquals(environment.picasa.getBaseUrl() + "files/Hiking/" + title(videos, 0) + "?rendition=3",
                device().getLastContentUrl());
    }

    @Test
    public void severalAccountsBringUpAChooserAndThePickedOneIsUsed() throws Exception {
        AppEnvironment.addGoogleAccount("first@gmail.com");
        AppEnvironment.addGoogleAccount("second@gmail.com");
        MainActivity main = launch();
        openSection(main, 1);
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, chooser.getListView().getAdapter().getCount());
        shadowOf(chooser).clickOnItem(1);
        assertEquals(2, pageGrid(main, 2).getAdapter().getCount());
        assertEquals("second@gmail.com", CastApplication.getPicasaAuthAccount());
    }

    @Test
    public void pastTheViewLimitTheFreeBuildShowsThePurchaseDialogInstead() throws Exception {
        MainActivity main = openGooglePlus();
        click(main, "Cast");
        GridView beach = openAlbum(main, 0, 3);
        for (int i = 0; i < CastApplication.FREE_VIEW_LIMIT; i++) {
            CastApplication.incrementPicasaImageViewCount();
        }
        tap(beach, 0);
        nextActivity(PicasaViewActivity.class);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertNull(device().getLastContentUrl());
    }
}
