package com.dalvodor.castaway;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.sample.castcompanionlibrary.cast.VideoCastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * The tests' common ground: an empty phone media folder, the sample Picasa and Facebook folders,
 * and ways to use the app's screens as a user would.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    protected File media;
    protected AppEnvironment environment;

    @Before
    public void startEnvironment() throws Exception {
        media = folder.newFolder("media");
        environment = AppEnvironment.start(media, picasaFolder(), new File("stubs/sample/facebook"));
    }

    /** The Picasa albums the test works on. */
    protected File picasaFolder() throws Exception {
        return new File("stubs/sample/picasa");
    }

    @After
    public void stopEnvironment() {
        environment.stop();
    }

    /** A solid PNG image in the media folder, taken at the given time. */
    protected File image(String name, int color, int width, int height, long time) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(media, name);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        file.setLastModified(time);
        return file;
    }

    /** A video file in the media folder, taken at the given time. */
    protected File video(String name, long time) throws Exception {
        File file = new File(media, name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(("video " + name).getBytes("UTF-8"));
        out.close();
        file.setLastModified(time);
        return file;
    }

    protected static MainActivity launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        AppEnvironment.idleFor(300);
        return activity;
    }

    protected static VideoCastManager device() {
        return CastApplication.getVideoCastManager(RuntimeEnvironment.getApplication());
    }

    /** Clicks the view on the screen that shows this text, such as an action bar item. */
    protected static void click(android.app.Activity activity, String text) {
        ArrayList<View> views = new ArrayList<View>();
        activity.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : views) {
            if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
                view.performClick();
                AppEnvironment.idleFor(100);
                return;
            }
        }
        throw new AssertionError("Nothing on the screen shows " + text);
    }

    /** Waits for the shown grid whose adapter is of the given class to hold at least count items. */
    protected static GridView grid(final android.app.Activity activity, final Class<?> adapterClass, final int count)
            throws Exception {
        AppEnvironment.idleUntil(() -> {
            GridView grid = grid(activity.getWindow().getDecorView(), adapterClass);
            return grid != null && grid.getAdapter().getCount() >= count;
        });
        return grid(activity.getWindow().getDecorView(), adapterClass);
    }

    /** The last (topmost) grid of that adapter class that the screen shows, or null. */
    private static GridView grid(View view, Class<?> adapterClass) {
        GridView found = null;
        if (view instanceof GridView && adapterClass.isInstance(((GridView) view).getAdapter())
                && view.isShown() && view.getGlobalVisibleRect(new Rect())) {
            found = (GridView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            GridView grid = grid(((ViewGroup) view).getChildAt(i), adapterClass);
            found = grid != null ? grid : found;
        }
        return found;
    }

    /** The section's pager, once it has its adapter (Google+ and Facebook set it when the sign-in answered). */
    protected static ViewPager pager(final MainActivity activity) throws Exception {
        AppEnvironment.idleUntil(() -> ((ViewPager) activity.findViewById(R.id.pager)).getAdapter() != null);
        return (ViewPager) activity.findViewById(R.id.pager);
    }

    /** The grid of the pager's current page, once it holds at least count items. */
    protected static GridView pageGrid(MainActivity activity, int count) throws Exception {
        ViewPager pager = pager(activity);
        Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
        final GridView grid = (GridView) page.getView().findViewById(R.id.gridview);
        AppEnvironment.idleUntil(() -> grid.getAdapter().getCount() >= count);
        return grid;
    }

    /** Fetches items off the main thread, as the app does, into a list that keeps the threads that added to it. */
    protected static List<MediaInfo> growing(Callable<List<MediaInfo>> fetch, final List<Thread> growers) throws Exception {
        Future<List<MediaInfo>> items = Executors.newSingleThreadExecutor().submit(fetch);
        AppEnvironment.idleUntil(items::isDone);
        return new ArrayList<MediaInfo>(items.get()) {
            @Override
            public boolean addAll(Collection<? extends MediaInfo> more) {
                growers.add(Thread.currentThread());
                return super.addAll(more);
            }
        };
    }

    /** Presses a dialog button as a user would. */
    protected static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        AppEnvironment.idleFor(50);
    }

    /** Picks a drawer item: 0 Gallery, 1 Google+, 2 Facebook. */
    protected static void openSection(MainActivity activity, int position) {
        ListView drawer = (ListView) activity.findViewById(R.id.navigation_drawer);
        drawer.performItemClick(drawer.getChildAt(position), position, position);
        AppEnvironment.idleFor(200);
    }

    protected static String title(GridView grid, int position) {
        return ((MediaInfo) grid.getAdapter().getItem(position)).getMetadata().getString(MediaMetadata.KEY_TITLE);
    }

    /** Taps a grid item as a user would. */
    protected static void tap(GridView grid, int position) {
        grid.performItemClick(grid.getChildAt(position - grid.getFirstVisiblePosition()), position,
                grid.getAdapter().getItemId(position));
        AppEnvironment.idleFor(100);
    }

    /** The next activity the app started, created and shown. */
    protected static <T extends android.app.Activity> T nextActivity(Class<T> type) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        AppEnvironment.idleFor(100);
        return activity;
    }

    /** GET: the answer's status code, content type and body. */
    protected static String[] fetch(String url, ByteArrayOutputStream body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        int code = connection.getResponseCode();
        InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
        byte[] buffer = new byte[8192];
        for (int n; in != null && (n = in.read(buffer)) > 0; ) {
            body.write(buffer, 0, n);
        }
        return new String[] { String.valueOf(code), connection.getContentType() };
    }
}
