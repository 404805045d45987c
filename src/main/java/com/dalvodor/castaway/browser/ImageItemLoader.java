/*
 * Loads the device's local image list for the image grid in the background through ImageProvider.
 * Each start forces a fresh load and each stop cancels the running one, so results are not kept
 * between starts.
 */
package com.dalvodor.castaway.browser;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import com.google.android.gms.cast.MediaInfo;

import java.util.List;

public class ImageItemLoader extends AsyncTaskLoader<List<MediaInfo>> {
    private static final String TAG = "ImageItemLoader";
    private Context mContext;

    // //////////////////////////////////////////////////////////////////////////////
    // Life cycle
    // //////////////////////////////////////////////////////////////////////////////

    public ImageItemLoader(final Context context) {
        super(context);
        this.mContext = context;
    }

    @Override
    public List<MediaInfo> loadInBackground() {
        List<MediaInfo> data = null;

        try {
            // Any exception is logged and turned into a null result, which the grid adapter's
            // setData treats as an empty list.
            data = new ImageProvider().buildLocalMedia(mContext);
        } catch (Exception e) {
            Log.e(TAG, "Failed to fetch media data", e);
            data = null;
        }
        return data;
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();

        forceLoad();
    }


    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

}
