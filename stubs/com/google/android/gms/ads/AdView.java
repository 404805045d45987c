/* Stand-in for Google Mobile Ads' AdView (not served by any registry): no network, no ads. It is
 * hidden until loadAd, then shows a thin light grey banner with the dark word "Ad"; destroy hides
 * it again. */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {

    private static final String TAG = "AdView";

    private String mAdUnitId;
    private AdSize mAdSize;

    public AdView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        setTextColor(0xFF333333);
        setBackgroundColor(0xFFDDDDDD);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2,
                getResources().getDisplayMetrics());
        setPadding(padding, padding, padding, padding);
        setVisibility(GONE);
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        mAdSize = adSize;
    }

    public void loadAd(AdRequest request) {
        Log.d(TAG, "loadAd unit=" + mAdUnitId + " size=" + mAdSize);
        setText("Ad");
        setVisibility(VISIBLE);
    }

    public void resume() {
    }

    public void pause() {
    }

    public void destroy() {
        setVisibility(GONE);
    }
}
