/* Stand-in for the Google Cast SDK's ApplicationMetadata (not served by any registry): describes
 * the receiver application; the app only receives it in onApplicationConnected, so it is empty. */
package com.google.android.gms.cast;

public class ApplicationMetadata {

    public ApplicationMetadata() {
    }
}
