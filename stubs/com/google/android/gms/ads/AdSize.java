/* Stand-in for Google Mobile Ads' AdSize (not served by any registry): only the banner size the
 * app asks for. */
package com.google.android.gms.ads;

public final class AdSize {

    public static final AdSize SMART_BANNER = new AdSize("SMART_BANNER");

    private final String mName;

    private AdSize(String name) {
        mName = name;
    }

    @Override
    public String toString() {
        return mName;
    }
}
