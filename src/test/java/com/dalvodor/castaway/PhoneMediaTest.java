/*
 * Exercises casting files stored on the phone. Images and videos written by the base class helpers
 * appear in the grids newest first. A tap while a device is connected points the device at the
 * app's file server, whose response the test then fetches and checks. The server serves whichever
 * file the app last chose, so swiping in the viewer changes what a later fetch returns. A provider
 * subclass records the media cursors so the test can check that they were closed.
 */
package com.dalvodor.castaway;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.widget.GridView;

import com.dalvodor.castaway.browser.ImageListAdapter;
import com.dalvodor.castaway.browser.ImageProvider;
import com.dalvodor.castaway.browser.VideoProvider;
import com.dalvodor.castaway.standin.MediaStoreProvider;
import com.dalvodor.castaway.utils.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The phone's images and videos, cast through the app's own file server. */
public class PhoneMediaTest extends AppTest {

    private static String serverUrl() {
        // The device gets this same URL for every local file, so what it serves depends on the
        // file the app last set.
        return Utils.getServerUrl(RuntimeEnvironment.getApplication());
    }

    /** The image the file server serves now. */
    private static Bitmap servedImage() throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // fetch returns the status code and content type, and writes the body into the stream.
        String[] answer = fetch(serverUrl(), body);
        assertEquals("200", answer[0]);
        assertEquals("image/png", answer[1]);
        return BitmapFactory.decodeByteArray(body.toByteArray(), 0, body.size());
    }

    @Test
    public void imageTapWhileConnectedCastsItAndSwipingCastsThePageSettledOn() throws Exception {
        // An older red image 20 wide and a newer blue one 30 wide. The grid is newest first, so
        // index 1 is the red one.
        image("older.png", Color.RED, 20, 10, 1000000000000L);
        image("newer.png", Color.BLUE, 30, 10, 1400000000000L);
        MainActivity main = launch();
        click(main, "Cast");
        assertTrue(device().isConnected());

        tap(grid(main, ImageListAdapter.class, 2), 1);
        ImageViewActivity viewer = nextActivity(ImageViewActivity.class);
        assertEquals(serverUrl(), device().getLastContentUrl());
        Bitmap served = servedImage();
        assertEquals(20, served.getWidth());
        assertEquals(Color.RED, served.getPixel(5, 5));

        ((ViewPager) viewer.findViewById(R.id.pager)).setCurrentItem(0);
        // After swiping to page 0, the newer image, the served file does not change at once: after
        // 100 ms it is still 20 wide, and after 700 ms more it is the 30-wide blue one.
        AppEnvironment.idleFor(100);
        assertEquals(20, servedImage().getWidth());
        Thread.sleep(700);
        served = servedImage();
        assertEquals(30, served.getWidth());
        assertEquals(Color.BLUE, served.getPixel(5, 5));

        // The free build does not rotate: the purchase dialog shows and the cast stays as it was.
        shadowOf(viewer).clickMenuItem(R.id.action_rotate_left);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(0, device().getLastRotation());
    }

    @Test
    public void videoTapWhileConnectedServesTheVideo() throws Exception {
        File older = video("older.mp4", 1000000000000L);
        video("newer.mp4", 1400000000000L);
        MainActivity main = launch();
        click(main, "Cast");
        pager(main).setCurrentItem(1);
        GridView videos = pageGrid(main, 2);
        // Newest first, so index 1 is older.mp4, and the server must return its bytes unchanged.
        assertEquals("newer.mp4", title(videos, 0));

        tap(videos, 1);
        assertEquals(serverUrl(), device().getLastContentUrl());
        // Videos start at position 0 with autoplay on.
        assertEquals(0, device().getLastPosition());
        assertTrue(device().isLastAutoPlay());
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        String[] answer = fetch(serverUrl(), body);
        assertEquals("200", answer[0]);
        assertEquals("video/mp4", answer[1]);
        assertArrayEquals(Files.readAllBytes(older.toPath()), body.toByteArray());
    }

    /** The MediaStore stand-in, keeping the cursors it hands out. */
    public static class CursorKeepingProvider extends MediaStoreProvider {
        /**
         * Static so the test can reach the cursors of the provider instance that Robolectric
         * creates. It outlives each test, so it is cleared before use.
         */
        static final List<Cursor> cursors = new ArrayList<Cursor>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            Cursor cursor = super.query(uri, projection, selection, selectionArgs, sortOrder);
            cursors.add(cursor);
            return cursor;
        }
    }

    @Test
    public void listingThePhonesMediaClosesTheMediaStoreCursors() throws Exception {
        image("photo.png", Color.RED, 8, 8, 1000000000000L);
        video("clip.mp4", 1000000000000L);
        // Registers the recording provider under the media authority so that the MediaStore
        // queries reach it.
        Robolectric.setupContentProvider(CursorKeepingProvider.class, "media");
        CursorKeepingProvider.cursors.clear();
        assertEquals(1, new ImageProvider().buildLocalMedia(RuntimeEnvironment.getApplication()).size());
        assertEquals(1, VideoProvider.buildLocalMedia(RuntimeEnvironment.getApplication()).size());
        // There is one query each for images and videos, and both cursors must be closed once the
        // lists are built.
        assertEquals(2, CursorKeepingProvider.cursors.size());
        for (Cursor cursor : CursorKeepingProvider.cursors) {
            assertTrue(cursor.isClosed());
        }
    }

    @Test
    public void tapWithoutADeviceOnlyToastsAndAMissingFileIsNotFound() throws Exception {
        image("only.png", Color.GREEN, 8, 8, 1000000000000L);
        MainActivity main = launch();
        assertFalse(device().isConnected());
        tap(grid(main, ImageListAdapter.class, 1), 0);
        // Without a device the tap only toasts: no viewer starts and nothing is cast.
        assertEquals("Please connect to a Chromecast device", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertNull(device().getLastContentUrl());

        CastApplication.setFileToServe(new File(media, "gone.png").getPath());
        // Pointing the server at a file that does not exist yields status 404.
        assertEquals("404", fetch(serverUrl(), new ByteArrayOutputStream())[0]);
    }
}
