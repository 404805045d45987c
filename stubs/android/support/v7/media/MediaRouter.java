/* Stand-in for the support library's MediaRouter (the mediarouter library is not served by any
 * registry): only RouteInfo, which names the one stand-in cast device that VideoCastManager
 * reports in onCastDeviceDetected. */
package android.support.v7.media;

public final class MediaRouter {

    private MediaRouter() {
    }

    public static class RouteInfo {

        private final String mName;

        public RouteInfo(String name) {
            mName = name;
        }

        public String getName() {
            return mName;
        }

        @Override
        public String toString() {
            return "RouteInfo{" + mName + "}";
        }
    }
}
