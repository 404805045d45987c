/*
 * Stand-in for the Facebook Graph API (graph.facebook.com), serving from a folder.
 *
 * Folder layout:
 *   name.txt                  the user's name (first line; optional)
 *   profile.png               the profile picture
 *   albums/<album name>/      the user's albums, each holding images (.jpg/.jpeg/.png)
 *   tagged/                   photos of the user
 *   uploaded/                 the user's own videos (.mp4/.3gp/.webm)
 *   videos/                   videos of the user
 * Ids follow sorted name order, so they stay stable while the folder is unchanged: the user is
 * 1000, albums 1001, 1002, ... and photos (album photos, album by album, then tagged photos)
 * 2001, 2002, ...
 *
 * Addresses (relative to getBaseUrl()), all needing a non-empty access_token parameter (else 400):
 *   me, me?fields=albums, <albumId>/photos, me/photos, me/videos/uploaded, me/videos,
 *   <photoId>/picture, me/picture
 * Lists hold PAGE_SIZE items (or "limit"); "offset" picks the page, and paging.next is present
 * while more items follow. The media themselves are plain addresses without a token check:
 *   files/<path inside the folder>    poster/<path of a video>  (a generated PNG)
 */
package com.dalvodor.castaway.standin;

import fi.iki.elonen.NanoHTTPD;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GraphServer extends NanoHTTPD {

    /**
     * Two items per page unless limit is set; the Graph API's own default page is larger.
     */
    public static final int PAGE_SIZE = 2;
    private static final String USER_ID = "1000";
    private final File folder;

    public GraphServer(File folder) {
        super("127.0.0.1", 0);
        this.folder = folder;
    }

    /** Valid after start(): "http://127.0.0.1:<port>/". */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getListeningPort() + "/";
    }

    @Override
    public Response serve(IHTTPSession session) {
        String path = session.getUri().substring(1);
        Map<String, String> parms = session.getParms();
        try {
            if (path.startsWith("files/") || path.startsWith("poster/")) {
                return serveFile(path);
            }
            String token = parms.get("access_token");
            // Any non-empty token passes here, while the Graph API rejects a token it did not
            // issue or that has expired.
            if (token == null || token.trim().isEmpty()) {
                JSONObject error = new JSONObject().put("message", "An active access token must be used.")
                        .put("type", "OAuthException").put("code", 2500);
                return json(Response.Status.BAD_REQUEST, new JSONObject().put("error", error));
            }
            Map<String, File> albums = new LinkedHashMap<String, File>();
            Map<String, File> photos = new LinkedHashMap<String, File>();
            // Ids are recounted from sorted names on each request, so they shift when a file is
            // added or removed; Graph ids are opaque and fixed.
            int id = 1001, photoId = 2001;
            for (File album : PicasaServer.list(new File(folder, "albums"), true)) {
                albums.put(Integer.toString(id++), album);
                for (File photo : PicasaServer.list(album, false)) {
                    photos.put(Integer.toString(photoId++), photo);
                }
            }
            for (File photo : PicasaServer.list(new File(folder, "tagged"), false)) {
                photos.put(Integer.toString(photoId++), photo);
            }

            if (path.equals("me") && "albums".equals(parms.get("fields"))) {
                List<JSONObject> items = new ArrayList<JSONObject>();
                for (Map.Entry<String, File> album : albums.entrySet()) {
                    JSONObject item = new JSONObject().put("id", album.getKey()).put("name", album.getValue().getName());
                    for (Map.Entry<String, File> photo : photos.entrySet()) {
                        if (photo.getValue().getParentFile().equals(album.getValue())) {
                            item.put("cover_photo", photo.getKey());
                            break;
                        }
                    }
                    items.add(item);
                }
                JSONObject page = page(session, items);
                JSONObject result = new JSONObject().put("id", USER_ID)
                        .put("albums", new JSONObject().put("data", page.get("data")));
                // paging sits beside albums at the top level here; the Graph API puts it inside
                // the albums object, next to data.
                if (page.has("paging")) {
                    result.put("paging", page.get("paging"));
                }
                return json(Response.Status.OK, result);
            }
            if (path.equals("me")) {
                return json(Response.Status.OK, new JSONObject().put("id", USER_ID).put("name", userName()));
            }
            if (path.equals("me/picture")) {
                // The image is sent directly with status 200, whereas the Graph API answers a
                // picture request with a redirect to the image unless redirect=false is given.
                return PicasaServer.file(new File(folder, "profile.png"));
            }
            String[] parts = path.split("/");
            if (path.equals("me/photos") || (parts.length == 2 && parts[1].equals("photos") && albums.containsKey(parts[0]))) {
                File album = path.startsWith("me/") ? new File(folder, "tagged") : albums.get(parts[0]);
                List<JSONObject> items = new ArrayList<JSONObject>();
                for (Map.Entry<String, File> photo : photos.entrySet()) {
                    if (photo.getValue().getParentFile().equals(album)) {
                        items.add(new JSONObject().put("id", photo.getKey())
                                .put("name", photo.getValue().getName()).put("source", url("files/", photo.getValue())));
                    }
                }
                return json(Response.Status.OK, page(session, items));
            }
            if (path.equals("me/videos") || path.equals("me/videos/uploaded")) {
                List<JSONObject> items = new ArrayList<JSONObject>();
                for (File video : PicasaServer.list(new File(folder, path.endsWith("uploaded") ? "uploaded" : "videos"), false)) {
                    items.add(new JSONObject().put("description", video.getName())
                            .put("picture", url("poster/", video)).put("source", url("files/", video)));
                }
                return json(Response.Status.OK, page(session, items));
            }
            if (parts.length == 2 && parts[1].equals("picture") && photos.containsKey(parts[0])) {
                return PicasaServer.file(photos.get(parts[0]));
            }
            return notFound();
        } catch (Exception e) {
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, e.toString());
        }
    }

    /** One page of items as {"data":[...],"paging":{"next":...}}, the request's offset and limit applied. */
    private JSONObject page(IHTTPSession session, List<JSONObject> items) throws JSONException {
        Map<String, String> parms = session.getParms();
        int offset = Math.max(0, PicasaServer.number(parms.get("offset"), 0));
        int limit = Math.max(1, PicasaServer.number(parms.get("limit"), PAGE_SIZE));
        JSONArray data = new JSONArray();
        for (int i = offset; i < items.size() && i < offset + limit; i++) {
            data.put(items.get(i));
        }
        JSONObject result = new JSONObject().put("data", data);
        if (offset + limit < items.size()) {
            // The same request without its token, moved on by one page.
            StringBuilder next = new StringBuilder(getBaseUrl()).append(session.getUri().substring(1)).append('?');
            String query = session.getQueryParameterString();
            for (String p : query == null ? new String[0] : query.split("&")) {
                if (!p.isEmpty() && !p.startsWith("access_token=") && !p.startsWith("offset=")) {
                    next.append(p).append('&');
                }
            }
            // The Graph API's own next links keep the access token; these drop it, so the caller
            // has to add the token again.
            next.append("offset=").append(offset + limit);
            result.put("paging", new JSONObject().put("next", next.toString()));
        }
        return result;
    }

    private Response serveFile(String path) throws IOException {
        boolean poster = path.startsWith("poster/");
        File f = folder;
        for (String part : path.substring(poster ? 7 : 6).split("/")) {
            f = PicasaServer.child(f, part);
        }
        if (f == null || !f.isFile()) {
            return notFound();
        }
        if (poster) {
            byte[] png = PicasaServer.placeholderPng(f.getName());
            return newFixedLengthResponse(Response.Status.OK, "image/png", new ByteArrayInputStream(png), png.length);
        }
        return PicasaServer.file(f);
    }

    /** The absolute address of a file inside the folder, each path segment encoded. */
    private String url(String prefix, File f) {
        String relative = f.getAbsolutePath().substring(folder.getAbsolutePath().length() + 1);
        StringBuilder url = new StringBuilder(getBaseUrl()).append(prefix);
        for (String part : relative.split("[/\\\\]")) {
            url.append(PicasaServer.encode(part)).append('/');
        }
        return url.substring(0, url.length() - 1);
    }

    private String userName() throws IOException {
        File f = new File(folder, "name.txt");
        if (f.isFile()) {
            BufferedReader reader = new BufferedReader(new FileReader(f));
            try {
                String line = reader.readLine();
                if (line != null && !line.trim().isEmpty()) {
                    return line.trim();
                }
            } finally {
                reader.close();
            }
        }
        return "Castaway User";
    }

    private static Response json(Response.Status status, JSONObject body) {
        return newFixedLengthResponse(status, "application/json", body.toString());
    }

    /**
     * Plain text here; the Graph API reports errors as a JSON object with an error member.
     */
    private static Response notFound() {
        return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found");
    }
}
