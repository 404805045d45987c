/*
 * Stand-in for the Picasa Web Albums feed API (picasaweb.google.com), serving from a folder.
 *
 * Folder layout: one sub-folder per album, each holding images (.jpg/.jpeg/.png) and videos
 * (.mp4/.3gp/.webm). The album id is the folder name; a file's lastModified time is its photo date.
 *
 * Addresses (relative to getBaseUrl()):
 *   data/feed/api/user/default?alt=json[&kind=photo]  album feed, or with kind=photo every entry
 *   data/feed/api/user/default/albumid/<album>?...    entries of one album
 *   files/<album>/<file>                              the file's bytes (no auth)
 *   poster/<album>[/<file>]                           generated PNG poster of a video (or of an
 *                                                     album without images; no auth)
 * Feeds need an Authorization header (any value), else 401. Entries are sorted newest first
 * (ties by name) and paged by start-index (1-based) and max-results.
 * Git keeps no file times: in a fresh checkout every sample file carries the checkout time, so
 * entries fall back to name order; a test needing dates sets them with File.setLastModified.
 */
package com.dalvodor.castaway.standin;

import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PicasaServer extends NanoHTTPD {

    private static final String FEED = "/data/feed/api/user/default";
    private final File folder;

    public PicasaServer(File folder) {
        super("127.0.0.1", 0);
        this.folder = folder;
    }

    /** Valid after start(): "http://127.0.0.1:<port>/". */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getListeningPort() + "/";
    }

    @Override
    public Response serve(IHTTPSession session) {
        String uri = session.getUri();
        try {
            if (uri.startsWith("/files/") || uri.startsWith("/poster/")) {
                return serveFile(uri);
            }
            if (!uri.equals(FEED) && !uri.startsWith(FEED + "/albumid/")) {
                return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found");
            }
            // Any header value is accepted; the real feed checked the token and refused a bad one.
            if (session.getHeaders().get("authorization") == null) {
                return newFixedLengthResponse(Response.Status.UNAUTHORIZED, MIME_PLAINTEXT, "Authorization required");
            }
            Map<String, String> parms = session.getParms();
            JSONArray entries = new JSONArray();
            List<JSONObject> all = new ArrayList<JSONObject>();
            if (uri.equals(FEED) && !"photo".equals(parms.get("kind"))) {
                for (File album : list(folder, true)) {
                    all.add(albumEntry(album));
                }
            } else {
                List<File> files = new ArrayList<File>();
                if (uri.equals(FEED)) {
                    for (File album : list(folder, true)) {
                        files.addAll(list(album, false));
                    }
                } else {
                    // The album is looked up by folder name, whereas the real service used numeric
                    // album ids.
                    File album = child(folder, uri.substring((FEED + "/albumid/").length()));
                    if (album == null || !album.isDirectory()) {
                        return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "No such album");
                    }
                    files.addAll(list(album, false));
                }
                Collections.sort(files, new Comparator<File>() {
                    public int compare(File a, File b) {
                        int c = Long.compare(b.lastModified(), a.lastModified());
                        return c != 0 ? c : a.getName().compareTo(b.getName());
                    }
                });
                for (File f : files) {
                    all.add(photoEntry(f));
                }
            }
            int start = number(parms.get("start-index"), 1);
            int max = number(parms.get("max-results"), Integer.MAX_VALUE);
            for (int i = Math.max(start, 1) - 1; i < all.size() && entries.length() < max; i++) {
                entries.put(all.get(i));
            }
            // The feed carries only its entries, without the openSearch totals or the next link of
            // a real GData feed, so the total is never told.
            String json = new JSONObject().put("feed", new JSONObject().put("entry", entries)).toString();
            return newFixedLengthResponse(Response.Status.OK, "application/json", json);
        } catch (Exception e) {
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, e.toString());
        }
    }

    private JSONObject albumEntry(File album) throws JSONException {
        // The first image of the album, or a generated poster when it holds none.
        String thumb = getBaseUrl() + "poster/" + encode(album.getName());
        for (File f : list(album, false)) {
            if (isImage(f)) {
                thumb = fileUrl(f);
                break;
            }
        }
        JSONObject group = new JSONObject()
                .put("media$title", new JSONObject().put("$t", album.getName()))
                .put("media$thumbnail", new JSONArray().put(new JSONObject().put("url", thumb)));
        String href = getBaseUrl() + "data/feed/api/user/default/albumid/" + encode(album.getName()) + "?alt=json";
        return new JSONObject()
                .put("gphoto$id", new JSONObject().put("$t", album.getName()))
                .put("media$group", group)
                .put("link", new JSONArray().put(new JSONObject().put("rel", "self").put("href", href)));
    }

    private JSONObject photoEntry(File f) throws JSONException {
        boolean video = !isImage(f);
        String thumb = video ? posterUrl(f) : fileUrl(f);
        JSONArray thumbs = new JSONArray();
        // All three sizes point at the same full file and differ only in the declared width and
        // height (72x54, 144x108, 288x216); the real feed linked a scaled copy for each size.
        for (int size : new int[] {72, 144, 288}) {
            thumbs.put(new JSONObject().put("url", thumb).put("width", size).put("height", size * 3 / 4));
        }
        JSONArray content = new JSONArray().put(new JSONObject().put("url", thumb)
                .put("type", video ? "image/png" : contentType(f.getName())).put("medium", "image"));
        if (video) {
            // Five renditions after the poster, told apart only by their query.
            for (int i = 1; i <= 5; i++) {
                // The query is not part of getUri, so all five give the same bytes, unlike the
                // real renditions, which differed in resolution.
                content.put(new JSONObject().put("url", fileUrl(f) + "?rendition=" + i)
                        .put("type", contentType(f.getName())).put("medium", "video"));
            }
        }
        JSONObject entry = new JSONObject()
                .put("media$group", new JSONObject()
                        .put("media$title", new JSONObject().put("$t", f.getName()))
                        .put("media$thumbnail", thumbs)
                        .put("media$content", content))
                .put("gphoto$albumid", new JSONObject().put("$t", f.getParentFile().getName()))
                .put("gphoto$timestamp", new JSONObject().put("$t", Long.toString(f.lastModified())));
        if (video) {
            entry.put("gphoto$videostatus", new JSONObject().put("$t", "final"));
        }
        return entry;
    }

    private Response serveFile(String uri) throws IOException {
        boolean poster = uri.startsWith("/poster/");
        String[] parts = uri.substring(poster ? 8 : 7).split("/");
        File f = child(folder, parts[0]);
        if (parts.length == 2) {
            f = child(f, parts[1]);
        } else if (parts.length != 1 || !poster) {
            f = null;
        }
        if (f == null || !(poster ? f.exists() : f.isFile())) {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found");
        }
        if (poster) {
            // A flat colour picked from the name instead of a frame of the video.
            byte[] png = placeholderPng(f.getName());
            return newFixedLengthResponse(Response.Status.OK, "image/png", new ByteArrayInputStream(png), png.length);
        }
        return file(f);
    }

    /** Sub-folders (dirs true) or media files of a folder, sorted by name; empty when it is missing. */
    static List<File> list(File dir, boolean dirs) {
        List<File> result = new ArrayList<File>();
        File[] files = dir.listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File f : files) {
                if (dirs ? f.isDirectory() : f.isFile() && contentType(f.getName()) != null) {
                    result.add(f);
                }
            }
        }
        return result;
    }

    /** The bytes of a media file with its content type, or 404 when it is missing. */
    static Response file(File f) throws IOException {
        if (!f.isFile()) {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found");
        }
        String type = contentType(f.getName());
        return newFixedLengthResponse(Response.Status.OK, type != null ? type : "application/octet-stream",
                new FileInputStream(f), f.length());
    }

    /** A direct child by name, or null for names that could leave the folder. */
    static File child(File parent, String name) {
        if (parent == null || name.isEmpty() || name.equals(".") || name.equals("..")
                || name.contains("/") || name.contains("\\")) {
            return null;
        }
        return new File(parent, name);
    }

    static String contentType(String name) {
        String n = name.toLowerCase();
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".mp4")) return "video/mp4";
        if (n.endsWith(".3gp")) return "video/3gpp";
        if (n.endsWith(".webm")) return "video/webm";
        return null;
    }

    private static boolean isImage(File f) {
        return contentType(f.getName()).startsWith("image/");
    }

    private String fileUrl(File f) {
        return getBaseUrl() + "files/" + encode(f.getParentFile().getName()) + "/" + encode(f.getName());
    }

    private String posterUrl(File f) {
        return getBaseUrl() + "poster/" + encode(f.getParentFile().getName()) + "/" + encode(f.getName());
    }

    static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    static int number(String s, int fallback) {
        try {
            return s == null ? fallback : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** A 64x48 solid-colour PNG whose colour is derived from the seed. */
    static byte[] placeholderPng(String seed) throws IOException {
        int w = 64, h = 48, rgb = seed.hashCode() | 0x404040;
        byte[] raw = new byte[h * (1 + w * 3)];
        for (int y = 0, p = 0; y < h; y++) {
            raw[p++] = 0;
            for (int x = 0; x < w; x++) {
                raw[p++] = (byte) (rgb >> 16);
                raw[p++] = (byte) (rgb >> 8);
                raw[p++] = (byte) rgb;
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!deflater.finished()) {
            z.write(buf, 0, deflater.deflate(buf));
        }
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(ihdr);
        d.writeInt(w);
        d.writeInt(h);
        d.write(new byte[] {8, 2, 0, 0, 0});
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", ihdr.toByteArray());
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        CRC32 crc = new CRC32();
        crc.update(type.getBytes("US-ASCII"));
        crc.update(data);
        d.writeInt(data.length);
        d.writeBytes(type);
        d.write(data);
        d.writeInt((int) crc.getValue());
    }
}
