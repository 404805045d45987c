/* Stand-in for the Cast Companion Library's VideoCastConsumerImpl (not served by any registry):
 * IVideoCastConsumer with empty bodies, so callers override only what they need. */
package com.google.sample.castcompanionlibrary.cast.callbacks;

import android.support.v7.media.MediaRouter;

import com.google.android.gms.cast.ApplicationMetadata;

public class VideoCastConsumerImpl implements IVideoCastConsumer {

    @Override
    public void onFailed(int resourceId, int statusCode) {
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    @Override
    public void onConnectivityRecovered() {
    }

    @Override
    public void onCastDeviceDetected(MediaRouter.RouteInfo info) {
    }

    @Override
    public void onRemoteMediaPlayerMetadataUpdated() {
    }

    @Override
    public void onApplicationConnected(ApplicationMetadata appMetadata, String sessionId,
            boolean wasLaunched) {
    }

    @Override
    public void onApplicationDisconnected(int errorCode) {
    }

    @Override
    public void onDisconnected() {
    }
}
