/* Stand-in for the Cast Companion Library's VideoCastManager (not served by any registry):
 * together with MediaRouter.RouteInfo it is ONE pretend cast device that lives in the app.
 *
 * - The cast menu item connects and disconnects it (connect() / disconnect()).
 * - loadMedia really prepares the local image the way the receiver would see it: it decodes the
 *   item's "MEDIA_PATH", turns it by the rotation and writes it as PNG to
 *   <external cache dir>/temp.png, the file the app's own HTTP server serves.
 * - loadPicasa and startCastControllerActivity only record what was asked.
 * Everything asked is logged under the tag "CastDevice" and kept for getLastContentUrl() and the
 * other getters. Consumer callbacks and MiniController updates always run on the main thread.
 * The device is detected (onCastDeviceDetected) once the cast button is set up.
 * suspendConnection, recoverConnection and disconnectApplication let a test or the start command
 * play the device's side. */
package com.google.sample.castcompanionlibrary.cast;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.media.MediaRouter;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.sample.castcompanionlibrary.cast.callbacks.IVideoCastConsumer;
import com.google.sample.castcompanionlibrary.widgets.MiniController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class VideoCastManager implements MiniController.OnMiniControllerChangedListener {

    private static final String TAG = "CastDevice";

    /** The name of the stand-in device, as reported in onCastDeviceDetected. */
    public static final String DEVICE_NAME = "Castaway Stand-in TV";
    /** The session id passed to onApplicationConnected. */
    public static final String SESSION_ID = "castaway-standin-session";

    private static VideoCastManager sInstance;

    private final Context mContext;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final List<IVideoCastConsumer> mConsumers = new ArrayList<IVideoCastConsumer>();
    private final List<MiniController> mMiniControllers = new ArrayList<MiniController>();
    private final List<WeakReference<MenuItem>> mMenuItems = new ArrayList<WeakReference<MenuItem>>();

    private boolean mConnected;
    private boolean mSuspended;
    private double mVolume = 0.5;
    private int mUiCounter;

    private String mLastContentUrl;
    private int mLastRotation;
    private int mLastPosition;
    private boolean mLastAutoPlay;
    /** Title shown by the mini controllers; null while nothing plays. */
    private String mNowPlaying;

    private VideoCastManager(Context appContext) {
        mContext = appContext;
    }

    /**
     * Creates the single device or returns it. The context's application context is kept; a
     * different Application (Robolectric makes one per test) gets a fresh, disconnected device.
     */
    public static synchronized VideoCastManager initialize(Context appContext) {
        if (appContext.getApplicationContext() != null) {
            appContext = appContext.getApplicationContext();
        }
        if (sInstance == null || sInstance.mContext != appContext) {
            if (sInstance != null) {
                sInstance.mMainHandler.removeCallbacksAndMessages(null);
            }
            sInstance = new VideoCastManager(appContext);
        }
        return sInstance;
    }

    /** Drops the single device, so the next initialize() starts from scratch. For tests. */
    public static synchronized void reset() {
        if (sInstance != null) {
            sInstance.mMainHandler.removeCallbacksAndMessages(null);
        }
        sInstance = null;
    }

    /** Play services are not needed by the stand-in. */
    public static boolean checkGooglePlayServices(Activity activity) {
        return true;
    }

    // ---- app side ----

    public void addMiniController(MiniController mini) {
        if (mini == null) {
            return;
        }
        synchronized (this) {
            if (!mMiniControllers.contains(mini)) {
                mMiniControllers.add(mini);
            }
        }
        mini.setOnMiniControllerChangedListener(this);
        updateMiniControllers();
    }

    @Override
    public void onMiniControllerRemoved(MiniController controller) {
        synchronized (this) {
            mMiniControllers.remove(controller);
        }
    }

    /** There is never an earlier session to resume; only logs. */
    public void reconnectSessionIfPossible(Context context, boolean showDialog) {
        Log.d(TAG, "reconnectSessionIfPossible: no earlier session to resume");
    }

    /**
     * Makes the item visible with the title "Cast" or "Disconnect"; a click connects or
     * disconnects the device. Returns the item, or null when the menu has no such item.
     */
    public MenuItem addMediaRouterButton(Menu menu, int menuResourceId) {
        MenuItem item = menu.findItem(menuResourceId);
        if (item == null) {
            Log.w(TAG, "addMediaRouterButton: no menu item " + menuResourceId);
            return null;
        }
        item.setVisible(true);
        item.setTitle(hasSession() ? "Disconnect" : "Cast");
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem clicked) {
                if (hasSession()) {
                    disconnect();
                } else {
                    connect();
                }
                return true;
            }
        });
        synchronized (this) {
            mMenuItems.add(new WeakReference<MenuItem>(item));
        }
        // With the button in place the device on the network becomes visible to the app.
        detectDevice();
        return item;
    }

    /** True while connected and the connection is not suspended. */
    public synchronized boolean isConnected() {
        return mConnected && !mSuspended;
    }

    /** Adds delta to the volume, kept within 0.0 to 1.0. */
    public void incrementVolume(double delta) {
        double volume;
        synchronized (this) {
            mVolume = Math.max(0.0, Math.min(1.0, mVolume + delta));
            volume = mVolume;
        }
        Log.i(TAG, "volume " + volume);
    }

    public synchronized void addVideoCastConsumer(IVideoCastConsumer consumer) {
        if (consumer != null && !mConsumers.contains(consumer)) {
            mConsumers.add(consumer);
        }
    }

    public synchronized void removeVideoCastConsumer(IVideoCastConsumer consumer) {
        mConsumers.remove(consumer);
    }

    public synchronized void incrementUiCounter() {
        mUiCounter++;
        Log.d(TAG, "UI counter " + mUiCounter);
    }

    public synchronized void decrementUiCounter() {
        if (mUiCounter > 0) {
            mUiCounter--;
        }
        Log.d(TAG, "UI counter " + mUiCounter);
    }

    /**
     * Casts a local image: decodes the item's "MEDIA_PATH" (a file:// URI or a plain path), turns
     * it by rotation degrees and writes it as PNG to <external cache dir>/temp.png.
     * Throws IllegalStateException when not connected and IllegalArgumentException or
     * IllegalStateException when the image cannot be read or written.
     */
    public void loadMedia(MediaInfo info, int rotation) {
        checkConnected("loadMedia");
        String path = info.getMetadata() == null ? null : info.getMetadata().getString("MEDIA_PATH");
        if (path == null) {
            throw new IllegalArgumentException("loadMedia: the item has no MEDIA_PATH");
        }
        if (path.startsWith("file:")) {
            path = Uri.parse(path).getPath();
        }
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            throw new IllegalArgumentException("loadMedia: cannot decode " + path);
        }
        if (rotation % 360 != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
                    matrix, true);
        }
        File dir = mContext.getExternalCacheDir();
        if (dir == null) {
            throw new IllegalStateException("loadMedia: no external cache dir");
        }
        File out = new File(dir, "temp.png");
        OutputStream stream = null;
        try {
            stream = new FileOutputStream(out);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        } catch (IOException e) {
            throw new IllegalStateException("loadMedia: cannot write " + out, e);
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    Log.w(TAG, "closing " + out, e);
                }
            }
        }
        Log.i(TAG, "loadMedia " + path + " -> " + out.getPath() + " url=" + info.getContentId()
                + " rotation=" + rotation);
        play(info, rotation, 0, true);
    }

    /** Casts a web image: records its content URL and rotation. Throws when not connected. */
    public void loadPicasa(MediaInfo info, int rotation) {
        checkConnected("loadPicasa");
        Log.i(TAG, "loadPicasa url=" + info.getContentId() + " rotation=" + rotation);
        play(info, rotation, 0, true);
    }

    /** Records content URL, position and autoplay; opens no activity (works while disconnected). */
    public void startCastControllerActivity(Context context, MediaInfo info, int position,
            boolean autoPlay) {
        Log.i(TAG, "startCastControllerActivity url=" + info.getContentId() + " position="
                + position + " autoPlay=" + autoPlay);
        play(info, 0, position, autoPlay);
    }

    // ---- device side: for tests and the start command ----

    /** Connects the device and tells consumers onApplicationConnected. Nothing if connected. */
    public void connect() {
        synchronized (this) {
            if (mConnected) {
                return;
            }
            mConnected = true;
            mSuspended = false;
        }
        Log.i(TAG, "connected, session " + SESSION_ID);
        updateMenuItems();
        deliver(new Event() {
            @Override
            public void to(IVideoCastConsumer consumer) {
                consumer.onApplicationConnected(new ApplicationMetadata(), SESSION_ID, true);
            }
        });
    }

    /** Disconnects the device, stops playing and tells consumers onDisconnected. */
    public void disconnect() {
        synchronized (this) {
            if (!mConnected) {
                return;
            }
            mConnected = false;
            mSuspended = false;
            mNowPlaying = null;
        }
        Log.i(TAG, "disconnected");
        updateMenuItems();
        updateMiniControllers();
        deliver(new Event() {
            @Override
            public void to(IVideoCastConsumer consumer) {
                consumer.onDisconnected();
            }
        });
    }

    /** The connection drops for a while: isConnected() is false until recoverConnection(). */
    public void suspendConnection(final int cause) {
        synchronized (this) {
            mSuspended = true;
        }
        Log.i(TAG, "connection suspended, cause " + cause);
        deliver(new Event() {
            @Override
            public void to(IVideoCastConsumer consumer) {
                consumer.onConnectionSuspended(cause);
            }
        });
    }

    /** The suspended connection is back. */
    public void recoverConnection() {
        synchronized (this) {
            mSuspended = false;
        }
        Log.i(TAG, "connection recovered");
        deliver(new Event() {
            @Override
            public void to(IVideoCastConsumer consumer) {
                consumer.onConnectivityRecovered();
            }
        });
    }

    /**
     * The receiver application stops: the device drops the session, so afterwards it is
     * disconnected and plays nothing. Consumers get only onApplicationDisconnected(errorCode),
     * not onDisconnected.
     */
    public void disconnectApplication(final int errorCode) {
        synchronized (this) {
            mConnected = false;
            mSuspended = false;
            mNowPlaying = null;
        }
        Log.i(TAG, "application disconnected, error " + errorCode);
        updateMenuItems();
        updateMiniControllers();
        deliver(new Event() {
            @Override
            public void to(IVideoCastConsumer consumer) {
                consumer.onApplicationDisconnected(errorCode);
            }
        });
    }

    /** The device shows up on the network: consumers get onCastDeviceDetected. */
    private void detectDevice() {
        final MediaRouter.RouteInfo route = new MediaRouter.RouteInfo(DEVICE_NAME);
        Log.i(TAG, "device detected: " + DEVICE_NAME);
        deliver(new Event() {
            @Override
            public void to(IVideoCastConsumer consumer) {
                consumer.onCastDeviceDetected(route);
            }
        });
    }

    public synchronized String getLastContentUrl() {
        return mLastContentUrl;
    }

    public synchronized int getLastRotation() {
        return mLastRotation;
    }

    public synchronized int getLastPosition() {
        return mLastPosition;
    }

    public synchronized boolean isLastAutoPlay() {
        return mLastAutoPlay;
    }

    public synchronized double getVolume() {
        return mVolume;
    }

    // ---- inner workings ----

    private interface Event {
        void to(IVideoCastConsumer consumer);
    }

    /** Connected, suspended or not: decides what the menu item offers. */
    private synchronized boolean hasSession() {
        return mConnected;
    }

    private void checkConnected(String what) {
        if (!isConnected()) {
            Log.w(TAG, what + ": not connected");
            throw new IllegalStateException(what + ": no cast device connected");
        }
    }

    /** Records what now plays and shows it in the mini controllers. */
    private void play(MediaInfo info, int rotation, int position, boolean autoPlay) {
        MediaMetadata metadata = info.getMetadata();
        String title = metadata == null ? null : metadata.getString(MediaMetadata.KEY_TITLE);
        synchronized (this) {
            mLastContentUrl = info.getContentId();
            mLastRotation = rotation;
            mLastPosition = position;
            mLastAutoPlay = autoPlay;
            mNowPlaying = title != null ? title : String.valueOf(info.getContentId());
        }
        updateMiniControllers();
    }

    /** Runs r now when on the main thread, else posts it there. */
    private void onMainThread(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            mMainHandler.post(r);
        }
    }

    /** Tells every registered consumer, on a copy of the list since consumers remove themselves. */
    private void deliver(final Event event) {
        onMainThread(new Runnable() {
            @Override
            public void run() {
                List<IVideoCastConsumer> consumers;
                synchronized (VideoCastManager.this) {
                    consumers = new ArrayList<IVideoCastConsumer>(mConsumers);
                }
                for (IVideoCastConsumer consumer : consumers) {
                    event.to(consumer);
                }
            }
        });
    }

    private void updateMiniControllers() {
        onMainThread(new Runnable() {
            @Override
            public void run() {
                List<MiniController> minis;
                String title;
                synchronized (VideoCastManager.this) {
                    minis = new ArrayList<MiniController>(mMiniControllers);
                    title = mNowPlaying;
                }
                for (MiniController mini : minis) {
                    mini.setNowPlaying(title);
                }
            }
        });
    }

    private void updateMenuItems() {
        onMainThread(new Runnable() {
            @Override
            public void run() {
                List<MenuItem> items = new ArrayList<MenuItem>();
                boolean connected;
                synchronized (VideoCastManager.this) {
                    for (int i = mMenuItems.size() - 1; i >= 0; i--) {
                        MenuItem item = mMenuItems.get(i).get();
                        if (item == null) {
                            mMenuItems.remove(i);
                        } else {
                            items.add(item);
                        }
                    }
                    connected = mConnected;
                }
                for (MenuItem item : items) {
                    item.setTitle(connected ? "Disconnect" : "Cast");
                }
            }
        });
    }
}
