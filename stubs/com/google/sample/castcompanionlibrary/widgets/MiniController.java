/* Stand-in for the Cast Companion Library's MiniController (not served by any registry): a strip
 * placed in a layout that stays GONE while nothing is cast and shows "Casting: <title>" while the
 * stand-in device plays something. VideoCastManager tells it what plays. */
package com.google.sample.castcompanionlibrary.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MiniController extends LinearLayout {

    /** Implemented by VideoCastManager, which keeps the controllers it updates. */
    public interface OnMiniControllerChangedListener {
        /** The controller no longer wants updates (its activity is going away). */
        void onMiniControllerRemoved(MiniController controller);
    }

    private final TextView mText;
    private OnMiniControllerChangedListener mListener;

    public MiniController(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
                getResources().getDisplayMetrics());
        setPadding(padding, padding, padding, padding);
        mText = new TextView(context);
        addView(mText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        setVisibility(GONE);
    }

    public void setOnMiniControllerChangedListener(OnMiniControllerChangedListener listener) {
        mListener = listener;
    }

    public void removeOnMiniControllerChangedListener(OnMiniControllerChangedListener listener) {
        if (listener != null && listener == mListener) {
            mListener = null;
            listener.onMiniControllerRemoved(this);
        }
    }

    /** Shows "Casting: title", or hides the strip when title is null. Main thread only. */
    public void setNowPlaying(String title) {
        if (title == null) {
            mText.setText("");
            setVisibility(GONE);
        } else {
            mText.setText("Casting: " + title);
            setVisibility(VISIBLE);
        }
    }
}
