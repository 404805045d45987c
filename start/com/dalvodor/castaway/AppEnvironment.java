package com.dalvodor.castaway;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import com.dalvodor.castaway.standin.GraphServer;
import com.dalvodor.castaway.standin.MediaStoreProvider;
import com.dalvodor.castaway.standin.PicasaServer;
import com.google.sample.castcompanionlibrary.cast.VideoCastManager;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * The world the app runs in here, for the start command and the tests: the MediaStore stand-in
 * on a media folder, the Picasa and Graph stand-in servers on their folders with the two address
 * settings pointing at them, a Google account with its Picasa token, and this machine as the wifi
 * address that the app's file server announces.
 */
public class AppEnvironment {

    public static final String GOOGLE_ACCOUNT = "castaway.user@gmail.com";

    /** The requests the two servers were asked, as path?query, in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    public final PicasaServer picasa;
    public final GraphServer graph;

    private AppEnvironment(File mediaDir, File picasaDir, File graphDir) throws IOException {
        Context app = RuntimeEnvironment.getApplication();
        MediaStoreProvider.setFolder(mediaDir);
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        picasa = new PicasaServer(picasaDir) {
            @Override
            public Response serve(IHTTPSession session) {
                requests.add(session.getUri() + "?" + session.getQueryParameterString());
                return super.serve(session);
            }
        };
        picasa.start();
        graph = new GraphServer(graphDir) {
            @Override
            public Response serve(IHTTPSession session) {
                requests.add(session.getUri() + "?" + session.getQueryParameterString());
                return super.serve(session);
            }
        };
        graph.start();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("prefs_picasa_base_url", picasa.getBaseUrl())
                .putString("prefs_graph_base_url", graph.getBaseUrl())
                .commit();
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getLoopbackAddress());
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
    }

    public static AppEnvironment start(File mediaDir, File picasaDir, File graphDir) throws IOException {
        return new AppEnvironment(mediaDir, picasaDir, graphDir);
    }

    /** The sample folders under stubs/sample, or those named by -Dmedia.dir, -Dpicasa.dir, -Dgraph.dir. */
    public static AppEnvironment startWithSamples() throws IOException {
        return start(folder("media.dir", "media"), folder("picasa.dir", "picasa"), folder("graph.dir", "facebook"));
    }

    private static File folder(String property, String sample) {
        return new File(System.getProperty(property, "stubs/sample/" + sample));
    }

    public void stop() {
        picasa.stop();
        graph.stop();
        VideoCastManager.reset();
        ImageLoader.getInstance().destroy();
    }

    public static void addGoogleAccount(String name) {
        AccountManager accountManager = AccountManager.get(RuntimeEnvironment.getApplication());
        // The device's Google authenticator, which hands out the token set below.
        shadowOf(accountManager).addAuthenticator("com.google");
        Account account = new Account(name, "com.google");
        accountManager.addAccountExplicitly(account, null, null);
        // GoogleHandle "g.lh2" asks AccountManager for the Picasa ("lh2") token type.
        accountManager.setAuthToken(account, "lh2", "token-" + name);
    }

    /** Runs the main looper, and its clock, for a while, as a device would. */
    public static void idleFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
            sleep();
        }
    }

    /** Runs the main looper until the condition holds or ten seconds passed; returns the condition. */
    public static boolean idleUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
            if (condition.call()) {
                return true;
            }
            sleep();
        }
        return condition.call();
    }

    private static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Draws the activity's window into a PNG file. */
    public static void screenshot(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
    }
}
