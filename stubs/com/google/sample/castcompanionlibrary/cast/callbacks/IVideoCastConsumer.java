/* Stand-in for the Cast Companion Library's IVideoCastConsumer (not served by any registry): the
 * callbacks VideoCastManager delivers, always on the main thread. */
package com.google.sample.castcompanionlibrary.cast.callbacks;

import android.support.v7.media.MediaRouter;

import com.google.android.gms.cast.ApplicationMetadata;

public interface IVideoCastConsumer {

    void onFailed(int resourceId, int statusCode);

    void onConnectionSuspended(int cause);

    void onConnectivityRecovered();

    void onCastDeviceDetected(MediaRouter.RouteInfo info);

    void onRemoteMediaPlayerMetadataUpdated();

    void onApplicationConnected(ApplicationMetadata appMetadata, String sessionId,
            boolean wasLaunched);

    void onApplicationDisconnected(int errorCode);

    void onDisconnected();
}
