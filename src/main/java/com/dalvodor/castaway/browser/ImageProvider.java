/*
 * Turns photo sources into lists of Cast MediaInfo entries: images on the device's external
 * storage, Picasa albums and their photos, Facebook albums and their photos, and also a day-keyed
 * map of Picasa thumbnails. Each remote builder sends an AQuery ajax request with a Google or
 * Facebook auth handle and parses the JSON reply in an AjaxCallback. It then blocks until that
 * callback has run before it returns. Each list-returning builder first replaces the shared
 * mediaList field with a new list, which its callback then fills. Entries carry extra metadata
 * keys holding a thumbnail or file path, an album feed URL or the address of the next page.
 */
package com.dalvodor.castaway.browser;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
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
import com.dalvodor.castaway.CalendarMediaInfo;
import com.dalvodor.castaway.CastApplication;
import com.dalvodor.castaway.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImageProvider {

    /**
     * Result list of the latest build call; every list builder reassigns it before its request,
     * and the callback adds to that same list, so the reference returned is the one just filled.
     */
    private List<MediaInfo> mediaList;
    private List<CalendarMediaInfo> mCalendarMediaList;
    /**
     * Sent as max-results on Picasa album and image requests; PicasaAlbumBrowserGridFragment also
     * adds it to its start index after each loaded page.
     */
    public static final int PAGE_SIZE = 100;
    public static final int PAGE_SIZE_CALENDAR = 100;
    public static final String KEY_MEDIA_PATH = "MEDIA_PATH";
    /**
     * Set on Picasa and Facebook album entries to the album's feed URL, the same value used as the
     * entry's content URL.
     */
    public static final String KEY_ALBUM_URL = "ALBUM_URL";
    /**
     * Holds the Facebook paging next URL; buildFacebookAlbums accepts such a URL as nextPage in
     * place of the first-page address.
     */
    public static final String KEY_NEXT_PAGE = "NEXT_PAGE";

    public List<MediaInfo> buildLocalMedia(Context ctx) {

        String url = Utils.getServerUrl(ctx);

        Uri mediaUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        String[] projection = { "*" };

        String selection = "";

        String[] selectionArgs = null;

        String sortOrder = MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC";

        Cursor cursor = ctx.getContentResolver().query(mediaUri, projection, selection, selectionArgs, sortOrder);

        mediaList = new ArrayList<MediaInfo>();
        // On an empty cursor moveToFirst leaves isAfterLast true, so the loop never runs and an
        // empty list is returned.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            long imageId = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID));
            Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Long.toString(imageId));
            String data = "file://" + cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
            String fileName =
                    data.substring(data.lastIndexOf("/") + 1);
            String thumbnail = data;

            MediaInfo mediaInfo = buildMediaInfo(fileName, "",
                    "", url, data,
                    thumbnail);
            mediaInfo.getMetadata().putString(KEY_MEDIA_PATH, data);
            mediaList.add(mediaInfo);
            cursor.moveToNext();
        }
        // The entries hold only strings copied out of the rows, so the cursor can be closed before
        // the list is returned.
        cursor.close();
        return mediaList;
    }

    /**
     * Fetches one page of the signed-in account's Picasa albums, from the 1-based startIndex and
     * up to PAGE_SIZE entries, and returns one entry per album. The title is the album's media
     * title. Both images and KEY_MEDIA_PATH are its first thumbnail, and the content URL and
     * KEY_ALBUM_URL are its first link href.
     */
    public List<MediaInfo> buildPicasaAlbums(Activity activity, int startIndex) {
        mediaList = new ArrayList<MediaInfo>();
        AQuery aq = new AQuery(activity);
        // Auth handle for the account held by CastApplication; aq.auth(handle) attaches it to the
        // request below.
        GoogleHandle handle = new GoogleHandle(activity, "g.lh2", CastApplication.getPicasaAuthAccount());

        AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>(){
            public void callback(String url, JSONObject result, AjaxStatus status){
                try {
                    // A failed request gives a null result and leaves the list empty.
                    if(result == null) return;
                    // A missing key or array slot throws JSONException, which is printed and ends
                    // parsing; entries added before that point stay in the returned list.
                    JSONArray albums = result.getJSONObject("feed").getJSONArray("entry");
                    for(int i = 0; i < albums.length(); i++) {
                        String id = albums.getJSONObject(i).getJSONObject("media$group")
                        .getJSONObject("media$title").getString("$t");
                        String thumbnailUrl =
                                albums.getJSONObject(i).getJSONObject("media$group")
                                        .getJSONArray("media$thumbnail").getJSONObject(0).getString("url");
                        String imageUrl = albums.getJSONObject(i).getJSONArray("link").getJSONObject(0).getString("href");

                        MediaInfo mediaInfo = buildMediaInfo(id, "",
                                "", imageUrl, thumbnailUrl,
                                thumbnailUrl);
                        mediaInfo.getMetadata().putString(KEY_MEDIA_PATH, thumbnailUrl);
                        mediaInfo.getMetadata().putString(KEY_ALBUM_URL, imageUrl);
                        mediaList.add(mediaInfo);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };

        // Example: startIndex 101 with PAGE_SIZE 100 asks for entries 101 to 200 of the user's
        // album feed.
        String url = Utils.getPicasaBaseUrl(activity) + "data/feed/api/user/default?alt=json&fields=entry&start-index=" + startIndex + "&max-results=" + PAGE_SIZE;
        aq.auth(handle).ajax(url, JSONObject.class, cb);
        // block() waits on the calling thread until cb has run, so mediaList is filled before it is
        // returned. Callers therefore run this off the main thread.
        cb.block();
        return mediaList;
    }

    /**
     * Fetches one page of photos from a Picasa album feed and returns one entry per photo. Any
     * entry with a gphoto$videostatus field is skipped. Skipped entries still use up a slot in the
     * page, so a page can hold fewer than PAGE_SIZE items even when more follow. The third
     * thumbnail is used for both images and KEY_MEDIA_PATH, and the first media$content URL
     * becomes the content URL.
     */
    public List<MediaInfo> buildPicasaImages(Activity activity, String albumUrl, int startIndex) {
        mediaList = new ArrayList<MediaInfo>();
        AQuery aq = new AQuery(activity);
        GoogleHandle handle = new GoogleHandle(activity, "g.lh2", CastApplication.getPicasaAuthAccount());

        AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>(){
            public void callback(String url, JSONObject result, AjaxStatus status){
                try {
                    // A failed request gives a null result and leaves the list empty.
                    if(result == null) return;
                    JSONArray images = result.getJSONObject("feed").getJSONArray("entry");
                    for(int i = 0; i < images.length(); i++) {
                        String id = images.getJSONObject(i).getJSONObject("media$group")
                                .getJSONObject("media$title").getString("$t");
                        String thumbnailUrl =
                                images.getJSONObject(i).getJSONObject("media$group")
                                        .getJSONArray("media$thumbnail").getJSONObject(2).getString("url");
                        String imageUrl =
                                images.getJSONObject(i).getJSONObject("media$group")
                                        .getJSONArray("media$content").getJSONObject(0).getString("url");
                        if(!images.getJSONObject(i).has("gphoto$videostatus")) {
                            MediaInfo mediaInfo = buildMediaInfo(id, "",
                                    "", imageUrl, thumbnailUrl,
                                    thumbnailUrl);
                            mediaInfo.getMetadata().putString(KEY_MEDIA_PATH, thumbnailUrl);
                            mediaList.add(mediaInfo);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        // Parameters are appended with &, so albumUrl must already carry a query string, as the
        // album link hrefs stored in KEY_ALBUM_URL are used here.
        String url = albumUrl + "&kind=photo&fields=entry&imgmax=1600&start-index=" + startIndex + "&max-results=" + PAGE_SIZE;

        aq.auth(handle).ajax(url, JSONObject.class, cb);
        cb.block();
        return mediaList;
    }

    /**
     * Reads one page of an album and maps each local calendar day to a single photo thumbnail. It
     * parses entries the same way as buildPicasaImages but fills a fresh map instead of mediaList.
     * A null result or a parse failure gives an empty or partly filled map.
     */
    public Map<Date, String> buildPicasaCalendarImages(Activity activity, String albumUrl, int startIndex) {
        Map<Date, String> calendarImages = new HashMap<Date, String>();
        AQuery aq = new AQuery(activity);
        GoogleHandle handle = new GoogleHandle(activity, "g.lh2", CastApplication.getPicasaAuthAccount());

        AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>(){
            public void callback(String url, JSONObject result, AjaxStatus status){
                try {
                    Log.i("WTF", url);
                    if(result != null) {
                        JSONArray images = result.getJSONObject("feed").getJSONArray("entry");
                        for (int i = 0; i < images.length(); i++) {
                            String id = images.getJSONObject(i).getJSONObject("media$group")
                                    .getJSONObject("media$title").getString("$t");
                            String thumbnailUrl =
                                    images.getJSONObject(i).getJSONObject("media$group")
                                            .getJSONArray("media$thumbnail").getJSONObject(2).getString("url");
                            String imageUrl =
                                    images.getJSONObject(i).getJSONObject("media$group")
                                            .getJSONArray("media$content").getJSONObject(0).getString("url");
                            String timeStamp = images.getJSONObject(i).getJSONObject("gphoto$timestamp").getString("$t");

                            if (!images.getJSONObject(i).has("gphoto$videostatus")) {
                                // gphoto$timestamp is parsed as epoch milliseconds. The time of
                                // day is then cleared in the default time zone, so photos from one
                                // local day share a single Date key. Example: 09:15 and 18:40 on
                                // the same day both become that day's 00:00:00.000.
                                Date imageDate = new Date(Long.parseLong(timeStamp));
                                Calendar cal = Calendar.getInstance();
                                cal.setTime(imageDate);
                                cal.set(Calendar.HOUR_OF_DAY, 0);
                                cal.set(Calendar.MINUTE, 0);
                                cal.set(Calendar.SECOND, 0);
                                cal.set(Calendar.MILLISECOND, 0);
                                // Only the first photo met for a day is kept, so the feed order
                                // decides which thumbnail represents that day.
                                if (!calendarImages.containsKey(cal.getTime())) {
                                    calendarImages.put(cal.getTime(), thumbnailUrl);
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        String url = albumUrl + "&kind=photo&fields=entry&imgmax=1600&start-index=" + startIndex + "&max-results=" + PAGE_SIZE_CALENDAR;

        aq.auth(handle).ajax(url, JSONObject.class, cb);
        cb.block();
        return calendarImages;
    }

    /**
     * Fetches one page of the user's Facebook albums from the Graph base URL; a null nextPage
     * means the first page, me?fields=albums. Each album becomes an entry whose content URL and
     * KEY_ALBUM_URL are its photos endpoint. Its thumbnail is the cover photo's picture, or the
     * profile picture when the album has no cover_photo.
     */
    public List<MediaInfo> buildFacebookAlbums(final Activity activity, String nextPage) {
        mediaList = new ArrayList<MediaInfo>();
        AQuery aq = new AQuery(activity);
        final FacebookHandle handle = new FacebookHandle(activity, "YOUR_FACEBOOK_APP_ID", "user_photos, user_videos");

        final String graph = Utils.getGraphBaseUrl(activity);
        final String firstPage = graph + "me?fields=albums";
        if(nextPage == null) {
            nextPage = firstPage;
        }
        final String currentPage = nextPage;

        AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>(){
            public void callback(String url, JSONObject result, AjaxStatus status){
                if(result != null) {
                    try {
                        // This is a reference comparison. It holds when nextPage came in null,
                        // because both sides are then the same string. Only that first page gets
                        // the tagged-photos entry.
                        if (currentPage == firstPage) {
                            // Extra first entry pointing at me/photos, with the profile picture as
                            // thumbnail; unlike the album entries it never gets KEY_NEXT_PAGE.
                            String imageUrl = graph + "me/photos?fields=name,source,id";
                            // The picture URL carries the handle's token as access_token, so the
                            // URL is usable on its own without the auth handle.
                            String thumbnailUrl = graph + "me/picture?access_token=" + handle.getToken() + "&type=large";
                            String id = "Photos of You (Tags)";
                            MediaInfo mediaInfo = buildMediaInfo(id, "",
                                    "", imageUrl, thumbnailUrl,
                                    thumbnailUrl);
                            mediaInfo.getMetadata().putString(KEY_MEDIA_PATH, thumbnailUrl);
                            mediaInfo.getMetadata().putString(KEY_ALBUM_URL, imageUrl);
                            mediaList.add(mediaInfo);
                        }
                        // paging is read from the top level of the result while albums come from
                        // albums.data; with no paging or no next link, no entry gets
                        // KEY_NEXT_PAGE.
                        JSONObject paging = null;
                        if(result.has("paging")) {
                            paging = result.getJSONObject("paging");
                        }
                        JSONArray albums = result.getJSONObject("albums").getJSONArray("data");
                         for(int i = 0; i < albums.length(); i++) {
                             String id = albums.getJSONObject(i).getString("name");

                             String thumbnailUrl;
                             if(albums.getJSONObject(i).has("cover_photo")) {
                                 String imageId = albums.getJSONObject(i).getString("cover_photo");
                                 thumbnailUrl = graph + imageId + "/picture?access_token=" + handle.getToken() + "&type=normal";

                             } else {
                                 thumbnailUrl = graph + "me/picture?access_token=" + handle.getToken() + "&type=large";
                             }
                            String albumId = albums.getJSONObject(i).getString("id");
                             String imageUrl = graph + albumId + "/photos?fields=name,source,id";

                             MediaInfo mediaInfo = buildMediaInfo(id, "",
                                    "", imageUrl, thumbnailUrl,
                                    thumbnailUrl);
                             mediaInfo.getMetadata().putString(KEY_MEDIA_PATH, thumbnailUrl);
                             mediaInfo.getMetadata().putString(KEY_ALBUM_URL, imageUrl);
                             // Every album on the page gets the same next URL, so any one entry is
                             // enough to request the following page.
                             if(paging != null && paging.has("next")) {
                                 mediaInfo.getMetadata().putString(KEY_NEXT_PAGE, paging.getString("next"));
                             }
                            mediaList.add(mediaInfo);
                         }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        aq.auth(handle).ajax(nextPage, JSONObject.class, cb);
        cb.block();
        return mediaList;
    }

    /**
     * Requests albumUrl exactly as given and returns one entry per item in the top-level data
     * array. Each photo's source URL is its content URL, both images and KEY_MEDIA_PATH. Photos
     * without a name get the title Facebook Image, and every entry of a page with a paging next
     * link stores that link as KEY_NEXT_PAGE.
     */
    public List<MediaInfo> buildFacebookImages(Activity activity, String albumUrl) {
        mediaList = new ArrayList<MediaInfo>();
        AQuery aq = new AQuery(activity);
        final FacebookHandle handle = new FacebookHandle(activity, "YOUR_FACEBOOK_APP_ID", "user_photos, user_videos");

        AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>(){
            public void callback(String url, JSONObject result, AjaxStatus status){
                if(result != null) {
                    try {
                        JSONObject paging = null;
                         if(result.has("paging")) {
                             paging = result.getJSONObject("paging");
                         }
                        JSONArray albums = result.getJSONArray("data");
                        for(int i = 0; i < albums.length(); i++) {
                            String id;
                            if(albums.getJSONObject(i).has("name")) {
                                id = albums.getJSONObject(i).getString("name");
                            } else {
                                id = "Facebook Image";
                            }
                            String imageId = albums.getJSONObject(i).getString("id");
                            String imageUrl = albums.getJSONObject(i).getString("source");
                            MediaInfo mediaInfo = buildMediaInfo(id, "",
                                    "", imageUrl, imageUrl,
                                    imageUrl);
                            mediaInfo.getMetadata().putString(KEY_MEDIA_PATH, imageUrl);
                            if(paging != null && paging.has("next")) {
                            mediaInfo.getMetadata().putString(KEY_NEXT_PAGE, paging.getString("next"));
                            }
                            mediaList.add(mediaInfo);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        };

        aq.auth(handle).ajax(albumUrl, JSONObject.class, cb);
        cb.block();
        return mediaList;
    }

    /**
     * Builds a photo-typed MediaInfo whose content ID is url, with STREAM_TYPE_NONE and content
     * type image/jpg. imgUrl is added as the first image and bigImageUrl as the second. Every
     * caller here passes empty subtitle and studio, and passes the same URL for both images.
     */
    private static MediaInfo buildMediaInfo(String title, String subTitle,
                                            String studio, String url, String imgUrl,
                                            String bigImageUrl) {
        MediaMetadata movieMetadata =
                new MediaMetadata(MediaMetadata.MEDIA_TYPE_PHOTO);

        movieMetadata.putString(MediaMetadata.KEY_SUBTITLE, subTitle);
        movieMetadata.putString(MediaMetadata.KEY_TITLE, title);
        movieMetadata.putString(MediaMetadata.KEY_STUDIO, studio);
        movieMetadata.addImage(new WebImage(Uri.parse(imgUrl)));
        movieMetadata.addImage(new WebImage(Uri.parse(bigImageUrl)));

        return new MediaInfo.Builder(url)
                .setStreamType(MediaInfo.STREAM_TYPE_NONE)
                .setContentType(getMediaType())
                .setMetadata(movieMetadata)
                .build();
    }

    private static String getMediaType() {
        return "image/jpg";
    }
}
