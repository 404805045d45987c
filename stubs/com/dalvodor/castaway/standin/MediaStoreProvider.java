/*
 * Stand-in for the phone's MediaStore (authority "media"): lists the image and video files of one
 * folder as MediaStore rows (_id, _data, datetaken = the file's time, _display_name, mime_type)
 * and answers the video thumbnail query (by video_id) with the poster <folder>/.thumbnails/<video name>.png
 * where one exists. The start command and the tests register it; the manifest does not.
 */
package com.dalvodor.castaway.standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class MediaStoreProvider extends ContentProvider {

    private static final String[] COLUMNS = { "_id", "_data", "datetaken", "_display_name", "mime_type" };

    private static File sFolder;

    /** The folder whose files this MediaStore lists. */
    public static void setFolder(File folder) {
        sFolder = folder;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor;
        List<File> files = files();
        if (uri.getPath().startsWith("/external/video/thumbnails")) {
            cursor = new MatrixCursor(new String[] { "_id", "video_id", "kind", "_data" });
            // The app asks "video_id = ? AND kind = ?" with the video's id as the first argument.
            if (selectionArgs != null && selectionArgs.length > 0) {
                int id = Integer.parseInt(selectionArgs[0]);
                if (id >= 1 && id <= files.size()) {
                    File poster = new File(new File(sFolder, ".thumbnails"), files.get(id - 1).getName() + ".png");
                    if (poster.isFile()) {
                        cursor.addRow(new Object[] { id, id, MediaStore.Video.Thumbnails.MINI_KIND, poster.getPath() });
                    }
                }
            }
            return cursor;
        }
        String wanted = uri.getPath().startsWith("/external/video") ? "video/" : "image/";
        List<Object[]> rows = new ArrayList<Object[]>();
        for (int i = 0; i < files.size(); i++) {
            File file = files.get(i);
            String type = PicasaServer.contentType(file.getName());
            if (type != null && type.startsWith(wanted)) {
                rows.add(new Object[] { i + 1, file.getPath(), file.lastModified(), file.getName(), type });
            }
        }
        // The app sorts by "datetaken DESC"; any other order keeps the folder's name order.
        if (sortOrder != null && sortOrder.toLowerCase(Locale.US).startsWith("datetaken")) {
            final boolean descending = sortOrder.toUpperCase(Locale.US).endsWith("DESC");
            Collections.sort(rows, new Comparator<Object[]>() {
                @Override
                public int compare(Object[] a, Object[] b) {
                    int order = Long.valueOf((Long) a[2]).compareTo((Long) b[2]);
                    return descending ? -order : order;
                }
            });
        }
        cursor = new MatrixCursor(COLUMNS);
        for (Object[] row : rows) {
            cursor.addRow(row);
        }
        return cursor;
    }

    private static List<File> files() {
        return sFolder == null ? new ArrayList<File>() : PicasaServer.list(sFolder, false);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("The stand-in MediaStore is read-only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The stand-in MediaStore is read-only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The stand-in MediaStore is read-only");
    }
}
