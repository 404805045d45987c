/*
 * Builds lists of Cast MediaInfo items from four sources: videos in the device's external media
 * store, one page of a Picasa album feed, one page of a Facebook Graph video listing, and a fixed
 * pair of Facebook video album entries. Each builder resets the shared static mediaList, fills it,
 * and returns it, so a list returned earlier is no longer the one the next call fills. The remote
 * builders pass an AQuery callback and then block on it, so the list is filled before the method
 * returns. Every item is built by buildMediaInfo as a buffered video/mp4 movie with two images.
 */
package com.dalvodor.castaway.browser;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;

import com.androidquery.AQuery;
import com.androidquery.auth.FacebookHandle;
import com.androidquery.auth.GoogleHandle;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.common.images.WebImage;
import com.dalvodor.castaway.CastApplication;
import com.dalvodor.castaway.utils.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoProvider {
    private static final String TAG = "VideoProvider";
    private static String TAG_MEDIA = "videos";
    private static String THUMB_PREFIX_URL = "http://commondatastorage.googleapis.com/gtv-videos-bucket/sample/";
    private static String TAG_CATEGORIES = "categories";
    private static String TAG_NAME = "name";
    private static String TAG_STUDIO = "studio";
    private static String TAG_SOURCES = "sources";
    private static String TAG_SUBTITLE = "subtitle";
    private static String TAG_THUMB = "image-480x270";
    private static String TAG_IMG_780_1200 = "image-780x1200";
    private static String TAG_TITLE = "title";
    public static String KEY_MEDIA_PATH = "MEDIA_PATH";
    public static final String KEY_ALBUM_URL = "ALBUM_URL";
    /**
     * Static and replaced by every build method, so all instances share the most recent result.
     */
    private static List<MediaInfo> mediaList;
    /**
     * Used as max-results for Picasa paging, so callers advance startIndex by this amount per page
     * (1, 501, 1001…).
     */
    public static final int PAGE_SIZE = 500;

    /**
     * Downloads the body of url and parses it as one JSON object, returning null if opening,
     * reading or parsing throws anything.
     */
    protected JSONObject parseUrl(String url) {
        InputStream inputStream = null;
        JSONObject json = null;
        try {

            URL address = new URL(url);
            URLConnection connection = address.openConnection();
            inputStream = new BufferedInputStream(connection.getInputStream());

            // Decodes as ISO-8859-1, and readLine drops line breaks, which JSON tolerates between
            // tokens.
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), "iso-8859-1"), 8);

            StringBuilder builder = new StringBuilder();

            String line = null;
            while ((line = reader.readLine()) != null)
            {
                builder.append(line);
            }

            String jsonString = builder.toString();
            json = new JSONObject(jsonString);

        } catch (Exception e) {
            Log.d(TAG, "Failed to parse the json for media list", e);
        }
        finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ignored) {}
            }
        }
        return json;
    }

    /**
     * Lists every video in external storage, newest first, pointing each item's content URL at the
     * app's server URL and keeping the real file path in metadata.
     */
    public static List<MediaInfo> buildLocalMedia(Context context) {

        String videoUrl = Utils.getServerUrl(context);

        final String[] STAR = { "*" };
        // The image DATE_TAKEN column constant serves as the sort key for the video query.
        String orderBy = MediaStore.Images.Media.DATE_TAKEN;
        String order=orderBy + " DESC";

        Cursor videocursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,STAR,null,null,order);

        long videoId = 0;
        String videoPath = "";
        String imageUrl = "";
        String bigImageUrl = "";
        String subTitle = "";
        String studio = "";
        String videoName = "";

        mediaList = new ArrayList<MediaInfo>();
        MediaInfo videoInfo = null;

        // On an empty cursor moveToFirst leaves it after last, so the loop is skipped and an empty
        // list is returned.
        videocursor.moveToFirst();

        while (!videocursor.isAfterLast()) {

            videoId = videocursor.getLong(videocursor.getColumnIndex(MediaStore.Video.Media._ID));
            videoPath=videocursor.getString(videocursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));

            // Image URIs point at the local video by its media store id
            imageUrl = "video://"+videoId;
            bigImageUrl = "video://"+videoId;
            // Takes the part after the last slash, so "/sdcard/DCIM/clip.mp4" becomes "clip.mp4";
            // a path without a slash gives -1 + 1 = 0 and keeps the whole path.
            videoName = videoPath.substring(videoPath.lastIndexOf("/")+1);

            // Subtitle and studio stay empty, and every item shares the same server URL, so the
            // path stored below is what tells the items apart.
            videoInfo = buildMediaInfo(videoName, subTitle, studio
                    , videoUrl, imageUrl, bigImageUrl);
            videoInfo.getMetadata().putString(VideoProvider.KEY_MEDIA_PATH, videoPath);

            mediaList.add(videoInfo);

            videocursor.moveToNext();
        }
        videocursor.close();

        return mediaList;
    }

    /**
     * Fetches one page of an album feed with Google auth and returns only its video entries, each
     * with a stream URL chosen by the quality preference.
     */
    public List<MediaInfo> buildPicasaVideos(Activity activity, String albumUrl, int startIndex) {
        mediaList = new ArrayList<MediaInfo>();

        // The preference is stored as a string, default "5", and is used as an index into each
        // entry's media$content array.
        final int quality = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(activity)
                .getString("prefs_gplus_video_quality", "5"));

        final AQuery aquery = new AQuery(activity);
        GoogleHandle google = new GoogleHandle(activity, "g.lh2", CastApplication.getPicasaAuthAccount());
        AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject object, AjaxStatus status) {
                try {
                    // A failed request gives a null object and leaves the list empty.
                    if(object == null) return;
                    // A response lacking feed or entry throws JSONException, which is caught below
                    // and leaves the list empty.
                    JSONArray arr = object.getJSONObject("feed").getJSONArray("entry");

                    for (int i = 0; i < (arr.length()); i++) {
                        // Entries without a gphoto$videostatus field are photos and are skipped.
                        if(!arr.getJSONObject(i).has("gphoto$videostatus")) {
                            continue;
                        }
                        String videoName = arr.getJSONObject(i).getJSONObject("media$group").getJSONObject("media$title").getString("$t");
                        // Index 2 is read from both arrays, so an entry with fewer than three
                        // thumbnails or contents throws, ending the loop and keeping only the
                        // items added before it.
                        String videoThumbnail = arr.getJSONObject(i).getJSONObject("media$group").
                                getJSONArray("media$thumbnail").getJSONObject(2).getString("url");
                        String videoUrl = arr.getJSONObject(i).getJSONObject("media$group").
                                getJSONArray("media$content").getJSONObject(2).getString("url");
                        // Index 2 is the fallback; the preferred index replaces it only when it
                        // exists and is above 2. With quality 5, six contents give index 5, four
                        // give index 2, and quality 2 or less always gives index 2.
                        if((arr.getJSONObject(i).getJSONObject("media$group").
                                getJSONArray("media$content").length()) > quality) {
                            if(quality > 2) {
                                videoUrl = arr.getJSONObject(i).getJSONObject("media$group").
                                        getJSONArray("media$content").getJSONObject(quality).getString("url");
                            }
                        }


                        String videoSubtitle = "";
                        String videoStudio = "";



                        MediaInfo info = buildMediaInfo(videoName, videoSubtitle, videoStudio
                                , videoUrl, videoThumbnail, videoThumbnail);
                        // Remote items store the thumbnail URL under the media-path key, where
                        // local items store a file path.
                        info.getMetadata().putString(VideoProvider.KEY_MEDIA_PATH, videoThumbnail);

                        mediaList.add(info);

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        };

        // albumUrl must already carry a query string, since parameters are appended with '&'. The
        // request limits fields to entry and pages from startIndex.
        aquery.auth(google).ajax(albumUrl+"&kind=photo&fields=entry&start-index="+startIndex+"&max-results="+PAGE_SIZE,
                JSONObject.class, cb);
        // Waits for the callback to finish so mediaList is filled before it is returned.
        cb.block();

        return mediaList;
    }

    /**
     * Loads one page of a Graph video listing with Facebook auth; nextPage is the full request
     * URL, either a first-page album URL or a paging "next" link taken from an earlier result.
     */
    public List<MediaInfo> buildFacebookVideos(final Activity activity, String nextPage) {
        mediaList = new ArrayList<MediaInfo>();

        AQuery aquery = new AQuery(activity);
        FacebookHandle facebook = new FacebookHandle(activity, "YOUR_FACEBOOK_APP_ID", "user_photos, user_videos");
        AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject object, AjaxStatus status) {
                if(object != null) {
                    try {
                        JSONObject paging = null;
                        // Paging is optional; without it no next-page key is written and the
                        // caller sees no further page.
                        if(object.has("paging")) {
                            paging = object.getJSONObject("paging");
                        }
                        JSONArray arr = object.getJSONArray("data");

                        String videoName;

                        for (int i = 0; i < (arr.length()); i++) {
                            // Entries with no description get the fixed title "Facebook Video".
                            if(arr.getJSONObject(i).has("description")) {
                                videoName = arr.getJSONObject(i).getString("description");
                            } else {
                                videoName = "Facebook Video";
                            }
                            // A missing picture or source field throws, stops the loop and keeps
                            // the items already added.
                            String videoThumbnail = arr.getJSONObject(i).getString("picture");
                            String videoUrl = arr.getJSONObject(i).getString("source");


                            String videoSubtitle = "";
                            String videoStudio = "";



                            MediaInfo info = buildMediaInfo(videoName, videoSubtitle, videoStudio
                                    , videoUrl, videoThumbnail, videoThumbnail);
                            info.getMetadata().putString(VideoProvider.KEY_MEDIA_PATH, videoThumbnail);
                            // The same next link is copied into every item so the caller can read
                            // it from any element of the page.
                            if(paging != null && paging.has("next")) {
                                info.getMetadata().putString(ImageProvider.KEY_NEXT_PAGE, paging.getString("next"));
                            }

                            mediaList.add(info);

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        aquery.auth(facebook).ajax(nextPage, JSONObject.class, cb);
        cb.block();

        return mediaList;
    }

    /**
     * Returns two fixed album entries, "My Videos" and "Videos of You (Tags)", after an
     * authenticated request to the me endpoint; the response is not read.
     */
    public List<MediaInfo> buildFacebookVideoTypes(final Activity activity) {
        mediaList = new ArrayList<MediaInfo>();

        AQuery aquery = new AQuery(activity);
        final FacebookHandle facebook = new FacebookHandle(activity, "YOUR_FACEBOOK_APP_ID", "user_photos, user_videos");
        final String graph = Utils.getGraphBaseUrl(activity);
        AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject object, AjaxStatus status) {
                String albumName;
                String albumThumbnail;

                // Uses the token held by the handle after authentication to build the profile
                // picture URL used as both images.
                albumThumbnail = graph + "me/picture?access_token="+facebook.getToken()+"&type=large";

                MediaInfo info;
                String videoSubtitle = "";
                String videoStudio = "";

                albumName = "My Videos";
                info = buildMediaInfo(albumName, videoSubtitle, videoStudio
                        ,graph + "me/videos/uploaded"
                        , albumThumbnail, albumThumbnail);
                info.getMetadata().putString(VideoProvider.KEY_MEDIA_PATH, albumThumbnail);
                // KEY_ALBUM_URL holds the listing URL that is later passed to buildFacebookVideos
                // as nextPage; the two entries differ here, uploaded videos versus all videos of
                // the user.
                info.getMetadata().putString(VideoProvider.KEY_ALBUM_URL, graph + "me/videos/uploaded");

                mediaList.add(info);

                albumName = "Videos of You (Tags)";
                info = buildMediaInfo(albumName, videoSubtitle, videoStudio
                        ,graph + "me/videos/uploaded"
                        , albumThumbnail, albumThumbnail);
                info.getMetadata().putString(VideoProvider.KEY_MEDIA_PATH, albumThumbnail);
                info.getMetadata().putString(VideoProvider.KEY_ALBUM_URL, graph + "me/videos");

                mediaList.add(info);
            }
        };
        aquery.auth(facebook).ajax(graph + "me", JSONObject.class, cb);
        cb.block();

        return mediaList;
    }

    /**
     * Wraps the strings in movie metadata and a MediaInfo for the given content URL. The first
     * image is the small icon and the second is the larger image, in that order.
     */
    private static MediaInfo buildMediaInfo(String title, String subTitle,
                                            String studio, String url, String iconUrl, String imgUrl) {
        MediaMetadata movieMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
        movieMetadata.putString(MediaMetadata.KEY_SUBTITLE, subTitle);
        movieMetadata.putString(MediaMetadata.KEY_TITLE, title);
        movieMetadata.putString(MediaMetadata.KEY_STUDIO, studio);
        movieMetadata.addImage(new WebImage(Uri.parse(iconUrl)));
        movieMetadata.addImage(new WebImage(Uri.parse(imgUrl)));

        return new MediaInfo.Builder(
                url)
                .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                .setContentType(getMediaType())
                .setMetadata(movieMetadata)
                .build();
    }

    /**
     * Every item is sent with the same content type whatever its source or format.
     */
    private static String getMediaType() {
        return "video/mp4";
    }

    private static String getJsonMediaTag() {

        return TAG_MEDIA;
    }

    private static String getThumbPrefix() {
        return THUMB_PREFIX_URL;
    }

}
