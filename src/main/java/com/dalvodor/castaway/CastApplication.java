/*
 * Sets up process-wide services when the app starts and keeps shared state in static fields that
 * any code in the process can read and write. onCreate zeroes the four free-build view counters,
 * installs an image loader whose downloader can also read video thumbnails from MediaStore, and
 * starts an embedded HTTP server on SERVER_PORT. A caller picks the file to cast with
 * setFileToServe. The server then answers every request with that one file, so the cast device
 * gets whatever was set last. The counters only rise through the increment methods and are
 * compared with FREE_VIEW_LIMIT by the matching check.
 */
package com.dalvodor.castaway;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.google.sample.castcompanionlibrary.cast.VideoCastManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import fi.iki.elonen.NanoHTTPD;

/**
 * Holds the cast manager, the image loader, the HTTP server that hands local files to the cast
 * device, the chosen Google account and the view counts of the free build.
 */
public class CastApplication extends Application {

    private static final String TAG = "CastApplication";
    /**
     * Utils.getServerUrl builds the address given to the cast device from this same constant, so
     * the server and that address always agree on the port.
     */
    public static final int SERVER_PORT = 8080;
    /** Social images or videos the free build may cast per run, for each kind. */
    public static final int FREE_VIEW_LIMIT = 10;

    /**
     * Stays null until startFileServer creates it; the null check there keeps a second instance
     * from being made on the same port.
     */
    private static FileServer mFileServer;
    /**
     * Read by FileServer on each request. While it is null, every request gets 404.
     */
    private static String mFileToServe;
    private static String mPicasaAuthAccount;
    /**
     * The four counters live only in memory and are zeroed in onCreate, so each run of the process
     * starts with a full allowance.
     */
    private static int mPicasaImageViewCount;
    private static int mPicasaVideoViewCount;
    private static int mFacebookImageViewCount;
    private static int mFacebookVideoViewCount;

    @Override
    public void onCreate() {
        super.onCreate();
        mPicasaImageViewCount = 0;
        mPicasaVideoViewCount = 0;
        mFacebookImageViewCount = 0;
        mFacebookVideoViewCount = 0;

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .imageDownloader(new VideoThumbnailDownloader(this))
                .defaultDisplayImageOptions(new DisplayImageOptions.Builder()
                        .cacheInMemory(true).build())
                .build();
        // init must come before any displayImage call, such as the one in ImageViewFragment. The
        // application's onCreate runs before any activity, which ensures that order.
        ImageLoader.getInstance().init(config);

        // A start failure is only logged, so the app keeps running, but nothing listens on the
        // port.
        startFileServer();
    }

    /**
     * Being synchronized, together with the null check, means concurrent callers create at most
     * one server. If start throws, mFileServer stays set, so later calls do not try again.
     */
    private static synchronized void startFileServer() {
        if (mFileServer == null) {
            mFileServer = new FileServer();
            try {
                mFileServer.start();
            } catch (IOException e) {
                Log.e(TAG, "The file server could not start", e);
            }
        }
    }

    /**
     * Always hands the library the application context, whatever context the caller passes.
     */
    public static VideoCastManager getVideoCastManager(Context context) {
        return VideoCastManager.initialize(context.getApplicationContext());
    }

    /**
     * Changes the file for later requests only, since serve reads the field once per request.
     */
    public static void setFileToServe(String path) {
        mFileToServe = path;
    }

    public static String getPicasaAuthAccount() {
        return mPicasaAuthAccount;
    }

    public static void setPicasaAuthAccount(String account) {
        mPicasaAuthAccount = account;
    }

    /**
     * Reaches true after ten increments: the count is then 10, and 10 >= 10 holds.
     */
    public static boolean isPicasaImageViewLimitExceeded() {
        return mPicasaImageViewCount >= FREE_VIEW_LIMIT;
    }

    public static boolean isPicasaVideoViewLimitExceeded() {
        return mPicasaVideoViewCount >= FREE_VIEW_LIMIT;
    }

    public static boolean isFacebookImageViewLimitExceeded() {
        return mFacebookImageViewCount >= FREE_VIEW_LIMIT;
    }

    public static boolean isFacebookVideoViewLimitExceeded() {
        return mFacebookVideoViewCount >= FREE_VIEW_LIMIT;
    }

    public static void incrementPicasaImageViewCount() {
        mPicasaImageViewCount++;
    }

    public static void incrementPicasaVideoViewCount() {
        mPicasaVideoViewCount++;
    }

    public static void incrementFacebookImageViewCount() {
        mFacebookImageViewCount++;
    }

    public static void incrementFacebookVideoViewCount() {
        mFacebookVideoViewCount++;
    }

    /**
     * Serves the file set by setFileToServe at any path, so the cast device can fetch it.
     */
    private static class FileServer extends NanoHTTPD {

        FileServer() {
            super(SERVER_PORT);
        }

        @Override
        public Response serve(IHTTPSession session) {
            // Reads the shared field once, so a concurrent setFileToServe cannot swap the path
            // between the check and the open.
            String path = mFileToServe;
            File file = path == null ? null : new File(path);
            // A null path, a directory and a missing file all get 404 instead of an error.
            if (file == null || !file.isFile()) {
                return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found");
            }
            // The type comes from the extension, e.g. "clip.mp4" gives "mp4" and then "video/mp4".
            // Unknown extensions fall back to application/octet-stream.
            String extension = MimeTypeMap.getFileExtensionFromUrl(file.getName());
            String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            try {
                // The whole file is sent with its length as the body size, whatever path was
                // requested.
                return newFixedLengthResponse(Response.Status.OK,
                        type != null ? type : "application/octet-stream",
                        new FileInputStream(file), file.length());
            } catch (IOException e) {
                // The file can vanish between isFile and opening it; that case also ends as 404.
                return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found");
            }
        }
    }

    /**
     * Reads "video://<id>" addresses from MediaStore's video thumbnails.
     */
    private static class VideoThumbnailDownloader extends BaseImageDownloader {

        private final Context mContext;

        VideoThumbnailDownloader(Context context) {
            super(context);
            mContext = context;
        }

        @Override
        protected InputStream getStreamFromOtherSource(String imageUri, Object extra) throws IOException {
            // Other schemes fall through to the base downloader at the end.
            if (imageUri.startsWith("video://")) {
                long videoId = Long.parseLong(imageUri.substring("video://".length()));
                // The video id and MINI_KIND are passed as selection arguments, so only that
                // video's mini thumbnail matches.
                Cursor cursor = mContext.getContentResolver().query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI,
                        new String[] { MediaStore.Video.Thumbnails.DATA },
                        MediaStore.Video.Thumbnails.VIDEO_ID + " = ? AND " + MediaStore.Video.Thumbnails.KIND + " = ?",
                        new String[] { String.valueOf(videoId), String.valueOf(MediaStore.Video.Thumbnails.MINI_KIND) }, null);
                try {
                    // No cursor or no row means MediaStore has no mini thumbnail for this video,
                    // and the IOException reports a failed load to the image loader.
                    if (cursor == null || !cursor.moveToFirst()) {
                        throw new IOException("No thumbnail for " + imageUri);
                    }
                    // DATA holds the thumbnail's file path. The returned stream reads that file,
                    // so it still works after the cursor is closed.
                    return new FileInputStream(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Thumbnails.DATA)));
                } finally {
                    // Runs on both the return and the throw, so the cursor is closed either way.
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
            return super.getStreamFromOtherSource(imageUri, extra);
        }
    }
}
