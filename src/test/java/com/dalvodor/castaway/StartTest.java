/*
 * Checks the first screen after launch. With two images and one video in the media, the image grid
 * holds only the two images, new.png ahead of old.png, and the action bar subtitle reads Gallery.
 * Picking the last of the drawer's three entries then turns the subtitle to Facebook.
 */
package com.dalvodor.castaway;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.widget.GridView;
import android.widget.ListView;

import com.dalvodor.castaway.browser.ImageListAdapter;

import org.junit.Test;

/** The start shows the Gallery, and the drawer switches the section. */
public class StartTest extends AppTest {

    @Test
    public void startShowsTheGalleryNewestFirstAndTheDrawerSwitchesSections() throws Exception {
        image("old.png", Color.RED, 8, 8, 1000000000000L);
        image("new.png", Color.BLUE, 8, 8, 1400000000000L);
        video("clip.mp4", 1200000000000L);

        MainActivity activity = launch();
        assertEquals("Gallery", activity.getSupportActionBar().getSubtitle());
        GridView images = grid(activity, ImageListAdapter.class, 2);
        // Two, not three: clip.mp4 is in the same media but must stay out of this image grid.
        assertEquals(2, images.getAdapter().getCount());
        assertEquals("new.png", title(images, 0));
        assertEquals("old.png", title(images, 1));

        ListView drawer = (ListView) activity.findViewById(R.id.navigation_drawer);
        assertEquals(3, drawer.getAdapter().getCount());
        openSection(activity, 2);
        assertEquals("Facebook", activity.getSupportActionBar().getSubtitle());
    }
}
