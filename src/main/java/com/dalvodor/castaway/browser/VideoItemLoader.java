/*
 * Builds the list of local media in the background with VideoProvider.buildLocalMedia. Any
 * exception is logged and yields null instead of a list. Each start forces a fresh load, and
 * stopping cancels the load in progress.
 */
package com.dalvodor.castaway.browser;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import com.google.android.gms.cast.MediaInfo;

import java.util.List;

public class VideoItemLoader extends
        AsyncTaskLoader<List<MediaInfo>> {

    private static final String TAG = "VideoItemLoader";
    private Context mContext;

    public VideoItemLoader(Context context) {
        super(context);
        mContext = context;
    }

    /**
     * Returns null when building fails; the grid's adapter treats null as an empty list.
     */
    @Override
    public List<MediaInfo> loadInBackground() {
        List<MediaInfo> items = null;
        try {
            items = VideoProvider.buildLocalMedia(mContext);
        } catch (Exception e) {
            Log.e(TAG, "Failed to fetch media data", e);
            items = null;
        }
        return items;
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        // No result is cached, so forceLoad runs a fresh build each time the loader starts, for
        // example when the screen comes back.
        forceLoad();
    }

    /**
     * Handles a request to stop the Loader.
     */
    @Override protected void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }
    
}
