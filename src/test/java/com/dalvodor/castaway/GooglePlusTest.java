/*
 * Exercises the Google+ section, whose albums come from a Picasa feed that the test environment
 * serves from a copied folder of sample albums. Opening the section adds a Google account,
 * launches, and switches to section 1. A tapped album's own grid replaces the album grid, and
 * paging is checked by counting start-index values in the recorded requests. The viewer is checked
 * to cast each page settled on, to fetch the next page near the end, and to grow its list on the
 * main thread. Further tests cover video quality, choosing between accounts and the free view
 * limit.
 */
package com.dalvodor.castaway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.widget.GridView;

import com.dalvodor.castaway.browser.ImageProvider;
import com.dalvodor.castaway.browser.PicasaImageListAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Google+ albums, images and videos over the Picasa stand-in. */
public class GooglePlusTest extends AppTest {

    /**
     * Written by picasaFolder. The Zoo test adds an album here before the app launches, so the
     * feed then lists it.
     */
    private File albums;

    /** A copy of the sample albums, so that a test can add one. */
    @Override
    protected File picasaFolder() throws Exception {
        albums = folder.newFolder("picasa");
        // Each sample album becomes a folder of the same name. COPY_ATTRIBUTES keeps the files'
        // modified times.
        for (File album : new File("stubs/sample/picasa").listFiles()) {
            new File(albums, album.getName()).mkdir();
            for (File file : album.listFiles()) {
                Files.copy(file.toPath(), new File(new File(albums, album.getName()), file.getName()).toPath(),
                        StandardCopyOption.COPY_ATTRIBUTES);
            }
        }
        return albums;
    }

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
        // Guards against getting the album grid itself back, which grid could return if the album
        // grid happened to have the same item count.
        assertTrue(grid != albums);
        return grid;
    }

    @Test
    public void albumsShowOnBothPagesAndBackReturnsToThem() throws Exception {
        MainActivity main = openGooglePlus();
        assertEquals("Google+", main.getSupportActionBar().getSubtitle());
        assertEquals(AppEnvironment.GOOGLE_ACCOUNT, CastApplication.getPicasaAuthAccount());
        GridView albums = pageGrid(main, 2);
        // The two sample albums, Beach and Hiking, in that order.
        assertEquals(2, albums.getAdapter().getCount());
        assertEquals("Beach", title(albums, 0));
        assertEquals("Hiking", title(albums, 1));

        GridView beach = openAlbum(main, 0, 3);
        assertEquals(3, beach.getAdapter().getCount());
        main.onBackPressed();
        AppEnvironment.idleFor(200);
        // Back must restore the very same album grid instance, not a rebuilt one.
        assertEquals(albums, grid(main, PicasaImageListAdapter.class, 2));

        // Page 1 of the pager lists the albums too, with Hiking again at index 1.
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
        // The album feed is fetched at start-index 1 and at 101, once each. With 3 images the
        // second page is empty, which stops the grid before 201.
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
        // The idle is split in two so the viewer has time to cast the settled page and then to ask
        // for more.
        AppEnvironment.idleFor(100);
        AppEnvironment.idleFor(1000);
        assertEquals(environment.picasa.getBaseUrl() + "files/Beach/" + title(beach, 2), device().getLastContentUrl());
        // Near the end of the list the viewer asks for the page after the grid's last one.
        assertTrue(environment.requests.stream().anyMatch(r -> r.startsWith(album) && r.contains("start-index=201&")));
    }

    @Test
    public void nearTheEndTheViewerAddsTheNextPageOnTheMainThread() throws Exception {
        File zoo = new File(albums, "Zoo");
        zoo.mkdir();
        // 102 copies, named 000.png to 101.png, make the album span two pages: 100 items from
        // start-index 1 and 2 from start-index 101.
        for (int i = 0; i < 102; i++) {
            Files.copy(new File(albums, "Beach/sea.png").toPath(), new File(zoo, String.format("%03d.png", i)).toPath());
        }
        final MainActivity main = openGooglePlus();
        // Waits for the album grid to show 3 albums, with Zoo added to Beach and Hiking.
        pageGrid(main, 3);
        click(main, "Cast");
        // The album's first page, as its grid hands it on before the second page loaded.
        final String album = environment.picasa.getBaseUrl() + "data/feed/api/user/default/albumid/Zoo?alt=json";
        List<Thread> growers = new ArrayList<Thread>();
        // Builds the first page, from start-index 1, directly through ImageProvider.
        PicasaViewActivity.setMediaInfoList(growing(() -> new ImageProvider().buildPicasaImages(main, album, 1), growers));
        // The viewer starts at item 95 and is told that the next query begins at 101, the slot
        // after the first 100 items.
        Intent intent = new Intent(main, PicasaViewActivity.class).putExtra("IMAGE_STARTING_POS", 95)
                .putExtra("PICASA_QUERY_START_INDEX", 101).putExtra("ALBUM_URL", album);
        ViewPager pager = (ViewPager) Robolectric.buildActivity(PicasaViewActivity.class, intent).setup().get()
                .findViewById(R.id.pager);

        // Swiping to 96, a few items before the end of 100, triggers the next page. Reaching 102
        // means both remaining items were added.
        pager.setCurrentItem(96);
        assertTrue(AppEnvironment.idleUntil(() -> pager.getAdapter().getCount() == 102));
        assertEquals(Collections.singletonList(Looper.getMainLooper().getThread()), growers);
    }

    @Test
    public void aTappedVideoIsCastAtTheChosenQuality() throws Exception {
        // Quality 3 is stored before launch, so the video URL must carry rendition=3 instead of
        // the default 5 that the settings test shows.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("prefs_gplus_video_quality", "3").commit();
        MainActivity main = openGooglePlus();
        click(main, "Cast");
        pager(main).setCurrentItem(1);
        AppEnvironment.idleFor(1500);
        // Opens Hiking, album 1 on the second page, with its 2 items.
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
        // With more than one account, the section asks which to use, and the list offers both.
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, chooser.getListView().getAdapter().getCount());
        // Picking item 1 loads that account's albums and stores it as the Picasa account.
        shadowOf(chooser).clickOnItem(1);
        assertEquals(2, pageGrid(main, 2).getAdapter().getCount());
        assertEquals("second@gmail.com", CastApplication.getPicasaAuthAccount());
    }

    @Test
    public void pastTheViewLimitTheFreeBuildShowsThePurchaseDialogInstead() throws Exception {
        MainActivity main = openGooglePlus();
        click(main, "Cast");
        GridView beach = openAlbum(main, 0, 3);
        // The counter is raised after the album has already loaded, so the limit must be checked
        // at the tap.
        for (int i = 0; i < CastApplication.FREE_VIEW_LIMIT; i++) {
            CastApplication.incrementPicasaImageViewCount();
        }
        tap(beach, 0);
        nextActivity(PicasaViewActivity.class);
        // The viewer opens but shows the purchase dialog and casts nothing.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertNull(device().getLastContentUrl());
    }
}
