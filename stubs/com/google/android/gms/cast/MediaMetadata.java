/* Stand-in for the Google Cast SDK's MediaMetadata (not served by any registry): string values
 * under keys plus an ordered list of images. The app also stores its own keys ("MEDIA_PATH",
 * "ALBUM_URL", "NEXT_PAGE") here. */
package com.google.android.gms.cast;

import com.google.android.gms.common.images.WebImage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaMetadata {

    public static final int MEDIA_TYPE_MOVIE = 1;
    public static final int MEDIA_TYPE_PHOTO = 4;

    public static final String KEY_TITLE = "com.google.android.gms.cast.metadata.TITLE";
    public static final String KEY_SUBTITLE = "com.google.android.gms.cast.metadata.SUBTITLE";
    public static final String KEY_STUDIO = "com.google.android.gms.cast.metadata.STUDIO";

    private final int mMediaType;
    private final Map<String, String> mValues = new HashMap<String, String>();
    private final List<WebImage> mImages = new ArrayList<WebImage>();

    public MediaMetadata(int mediaType) {
        mMediaType = mediaType;
    }

    public void putString(String key, String value) {
        mValues.put(key, value);
    }

    /** Returns null when nothing was stored under key. */
    public String getString(String key) {
        return mValues.get(key);
    }

    public boolean containsKey(String key) {
        return mValues.containsKey(key);
    }

    public void addImage(WebImage image) {
        mImages.add(image);
    }

    /** The images in the order they were added. */
    public List<WebImage> getImages() {
        return mImages;
    }
}
