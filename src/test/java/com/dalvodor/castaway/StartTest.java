package com.dalvodor.castaway;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;

import com.dalvodor.castaway.browser.ImageListAdapter;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/** Job 1: the start shows the Gallery, and the drawer switches the section. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private AppEnvironment environment;

    @Before
    public void setUp() throws Exception {
        environment = AppEnvironment.start(folder.getRoot(), new File("stubs/sample/picasa"),
                new File("stubs/sample/facebook"));
    }

    @After
    public void tearDown() {
        environment.stop();
    }

    static File mediaFile(File folder, String name, long time) throws Exception {
        File file = new File(folder, name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(name.getBytes("UTF-8"));
        out.close();
        file.setLastModified(time);
        return file;
    }

    static MainActivity launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        AppEnvironment.idleFor(500);
        return activity;
    }

    /** The grid on the screen whose adapter is of the given class, or null. */
    static GridView grid(View view, Class<?> adapterClass) {
        if (view instanceof GridView && adapterClass.isInstance(((GridView) view).getAdapter())) {
            return (GridView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            GridView grid = grid(((ViewGroup) view).getChildAt(i), adapterClass);
            if (grid != null) {
                return grid;
            }
        }
        return null;
    }

    static String title(GridView grid, int position) {
        return ((MediaInfo) grid.getAdapter().getItem(position)).getMetadata().getString(MediaMetadata.KEY_TITLE);
    }

    @Test
    public void startShowsTheGalleryNewestFirstAndTheDrawerSwitchesSections() throws Exception {
        mediaFile(folder.getRoot(), "old.png", 1000000000000L);
        mediaFile(folder.getRoot(), "new.png", 1400000000000L);
        mediaFile(folder.getRoot(), "clip.mp4", 1200000000000L);

        final MainActivity activity = launch();
        assertEquals("Gallery", activity.getSupportActionBar().getSubtitle());
        final GridView images = grid(activity.getWindow().getDecorView(), ImageListAdapter.class);
        AppEnvironment.idleUntil(() -> images.getAdapter().getCount() == 2);
        assertEquals(2, images.getAdapter().getCount());
        assertEquals("new.png", title(images, 0));
        assertEquals("old.png", title(images, 1));

        ListView drawer = (ListView) activity.findViewById(R.id.navigation_drawer);
        assertEquals(3, drawer.getAdapter().getCount());
        drawer.performItemClick(drawer.getChildAt(2), 2, 2);
        AppEnvironment.idleFor(200);
        assertEquals("Facebook", activity.getSupportActionBar().getSubtitle());
    }
}
