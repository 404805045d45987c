/*
 * Exercises the Facebook section against the Graph server run by the test environment. Albums and
 * video types are listed in pages, a tapped album or video type opens its own grid, and a tapped
 * item is cast to the device by URL. The viewer activity is checked to fetch the next page as the
 * user nears the end, and to grow its list on the main thread. The last test raises both free view
 * counters first and expects the purchase dialog in place of a cast.
 */
package com.dalvodor.castaway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.GridView;

import com.dalvodor.castaway.browser.FacebookImageListAdapter;
import com.dalvodor.castaway.browser.ImageProvider;
import com.dalvodor.castaway.browser.PicasaImageListAdapter;
import com.google.android.gms.cast.MediaInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Facebook albums, images and videos over the Graph stand-in. */
public class FacebookTest extends AppTest {

    /**
     * Launches the main screen and switches to navigation section 2, which the assertions below
     * treat as Facebook.
     */
    private MainActivity openFacebook() throws Exception {
        MainActivity main = launch();
        openSection(main, 2);
        return main;
    }

    /**
     * Page 1 of the pager holds the video types. The 1500 ms idle lets its grid load before
     * callers look for it.
     */
    private MainActivity openVideosPage() throws Exception {
        MainActivity main = openFacebook();
        pager(main).setCurrentItem(1);
        AppEnvironment.idleFor(1500);
        return main;
    }

    @Test
    public void albumsPageThroughWithTheTaggedPhotosFirstOnly() throws Exception {
        // The tagged-photos entry heads the list and the three albums follow it. The single
        // request at offset=2 shows that the list arrived in two pages and that the tagged entry
        // was not added again with the second page.
        GridView albums = pageGrid(openFacebook(), 4);
        assertEquals(4, albums.getAdapter().getCount());
        assertEquals("Photos of You (Tags)", title(albums, 0));
        assertEquals("Birthday", title(albums, 1));
        assertEquals("City Trip", title(albums, 2));
        assertEquals("Garden", title(albums, 3));
        assertEquals(1, environment.requests.stream().filter(r -> r.startsWith("/me?fields=albums&offset=2")).count());
    }

    @Test
    public void anAlbumsImagesLoadAndATappedImageIsCastThenTheSwipedOne() throws Exception {
        MainActivity main = openFacebook();
        // Connects the device first so that the taps below cast.
        click(main, "Cast");
        tap(pageGrid(main, 4), 1);
        // Tapping album 1, Birthday, replaces the album grid with a grid of its 3 photos.
        GridView birthday = grid(main, PicasaImageListAdapter.class, 3);
        assertEquals(3, birthday.getAdapter().getCount());

        tap(birthday, 0);
        FacebookViewActivity viewer = nextActivity(FacebookViewActivity.class);
        String files = environment.graph.getBaseUrl() + "files/albums/Birthday/";
        // The cast URL is the file under the album's path whose name matches the grid caption of
        // the tapped photo.
        assertEquals(files + title(birthday, 0), device().getLastContentUrl());

        // The last page is near: the viewer asks for more, finds no next page and casts on.
        ((ViewPager) viewer.findViewById(R.id.pager)).setCurrentItem(2);
        AppEnvironment.idleFor(1500);
        assertEquals(files + title(birthday, 2), device().getLastContentUrl());
        assertEquals(3, ((ViewPager) viewer.findViewById(R.id.pager)).getAdapter().getCount());
    }

    @Test
    public void nearTheEndTheViewerAddsTheNextPageOnTheMainThread() throws Exception {
        final MainActivity main = launch();
        click(main, "Cast");
        // The Birthday album's first page, as its grid hands it on before the second page loaded.
        final String album = environment.graph.getBaseUrl() + "1001/photos?fields=name,source,id";
        List<Thread> growers = new ArrayList<Thread>();
        // The list built from the first page is passed through growing together with growers. The
        // final assertion expects growers to hold the main looper's thread exactly once.
        List<MediaInfo> page = growing(() -> new ImageProvider().buildFacebookImages(main, album), growers);
        FacebookViewActivity.setMediaInfoList(page);
        Intent intent = new Intent(main, FacebookViewActivity.class)
                .putExtra("ALBUM_URL", page.get(1).getMetadata().getString(ImageProvider.KEY_NEXT_PAGE));
        ViewPager pager = (ViewPager) Robolectric.buildActivity(FacebookViewActivity.class, intent).setup().get()
                .findViewById(R.id.pager);

        // Swiping to item 1 triggers the next page, and idleUntil waits for the adapter count to
        // reach 3.
        pager.setCurrentItem(1);
        assertTrue(AppEnvironment.idleUntil(() -> pager.getAdapter().getCount() == 3));
        // The list must have been grown once only, and on the main thread rather than on the
        // thread that fetched the page.
        assertEquals(Collections.singletonList(Looper.getMainLooper().getThread()), growers);
    }

    @Test
    public void videoTypesOpenAVideoGridThatPagesAndATappedVideoIsCast() throws Exception {
        MainActivity main = openVideosPage();
        click(main, "Cast");
        GridView types = pageGrid(main, 2);
        assertEquals("My Videos", title(types, 0));
        assertEquals("Videos of You (Tags)", title(types, 1));

        tap(types, 0);
        GridView videos = grid(main, FacebookImageListAdapter.class, 3);
        assertEquals(3, videos.getAdapter().getCount());
        // The uploaded-videos list pages like the albums, with exactly one request continuing at
        // offset 2.
        assertEquals(1, environment.requests.stream().filter(r -> r.startsWith("/me/videos/uploaded?offset=2")).count());

        tap(videos, 2);
        assertEquals(environment.graph.getBaseUrl() + "files/uploaded/" + title(videos, 2), device().getLastContentUrl());
    }

    @Test
    public void pastTheViewLimitsTheFreeBuildShowsThePurchaseDialogInstead() throws Exception {
        // Raising both counters to FREE_VIEW_LIMIT before launch puts images and videos past the
        // free allowance.
        for (int i = 0; i < CastApplication.FREE_VIEW_LIMIT; i++) {
            CastApplication.incrementFacebookImageViewCount();
            CastApplication.incrementFacebookVideoViewCount();
        }
        MainActivity main = openVideosPage();
        click(main, "Cast");
        tap(pageGrid(main, 2), 0);
        tap(grid(main, FacebookImageListAdapter.class, 3), 0);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // Nothing reaches the device while the dialog shows.
        assertNull(device().getLastContentUrl());

        // The reset makes the next isShowing check see a dialog raised for the image, not the
        // video dialog still recorded.
        ShadowAlertDialog.reset();
        pager(main).setCurrentItem(0);
        AppEnvironment.idleFor(1500);
        tap(pageGrid(main, 4), 1);
        tap(grid(main, PicasaImageListAdapter.class, 3), 0);
        // For images the viewer activity opens first, and the dialog shows from there.
        nextActivity(FacebookViewActivity.class);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertNull(device().getLastContentUrl());
    }
}
