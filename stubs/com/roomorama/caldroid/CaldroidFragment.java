/* Stand-in for Caldroid's CaldroidFragment (not served by any registry): a small calendar of the
 * current month built in code - a "Month Year" header, a row of weekday names and a 7-column grid
 * of days (weeks start on Sunday). Each day cell is a FrameLayout holding an ImageView, which shows
 * the day's image through Universal Image Loader, and the day number on top. No month
 * navigation. */
package com.roomorama.caldroid;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class CaldroidFragment extends Fragment {

    private final Map<Date, String> mImageUrls = new HashMap<Date, String>();
    private final int mMonth;
    private final int mYear;
    private CaldroidListener mListener;
    private LinearLayout mRoot;

    /**
     * In this stub the month shown is always the current one when the fragment is constructed.
     * Caldroid's CaldroidFragment can instead take the month and year from its arguments Bundle.
     */
    public CaldroidFragment() {
        Calendar now = Calendar.getInstance();
        mMonth = now.get(Calendar.MONTH);
        mYear = now.get(Calendar.YEAR);
    }

    public void setCaldroidListener(CaldroidListener listener) {
        mListener = listener;
    }

    /** Sets the image shown in date's cell (the time of day is ignored). Call refreshView after. */
    public void setBackgroundResourceForDate(String imageUrl, Date date) {
        // This stub stores an image URL for each day and loads it through Universal Image Loader,
        // unlike Caldroid, whose setBackgroundResourceForDate takes a drawable resource id.
        mImageUrls.put(dayOf(date), imageUrl);
    }

    /** The image URL set for date's day, or null. */
    public String getImageUrlForDate(Date date) {
        return mImageUrls.get(dayOf(date));
    }

    /** Redraws the calendar with the images set so far. */
    public void refreshView() {
        if (mRoot != null) {
            buildCalendar();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mListener != null) {
            mListener.onChangeMonth(mMonth + 1, mYear);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        mRoot = new LinearLayout(getActivity());
        mRoot.setOrientation(LinearLayout.VERTICAL);
        buildCalendar();
        return mRoot;
    }

    @Override
    public void onDestroyView() {
        mRoot = null;
        super.onDestroyView();
    }

    private static Date dayOf(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }

    private void buildCalendar() {
        mRoot.removeAllViews();

        Calendar day = Calendar.getInstance();
        day.clear();
        day.set(mYear, mMonth, 1);

        TextView header = new TextView(getActivity());
        header.setText(new SimpleDateFormat("MMMM yyyy", Locale.getDefault()).format(day.getTime()));
        header.setGravity(Gravity.CENTER);
        header.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        header.setPadding(0, dp(8), 0, dp(8));
        mRoot.addView(header);

        LinearLayout names = newRow();
        String[] weekdays = new DateFormatSymbols(Locale.getDefault()).getShortWeekdays();
        for (int d = Calendar.SUNDAY; d <= Calendar.SATURDAY; d++) {
            TextView name = new TextView(getActivity());
            name.setText(weekdays[d]);
            name.setGravity(Gravity.CENTER);
            names.addView(name, cellParams(LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        mRoot.addView(names);

        int lead = day.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
        int days = day.getActualMaximum(Calendar.DAY_OF_MONTH);
        LinearLayout row = null;
        for (int i = 0; i < lead + days; i++) {
            if (i % 7 == 0) {
                row = newRow();
                mRoot.addView(row);
            }
            if (i < lead) {
                row.addView(new View(getActivity()), cellParams(dp(48)));
            } else {
                day.set(Calendar.DAY_OF_MONTH, i - lead + 1);
                row.addView(newDayCell(day.getTime(), i - lead + 1), cellParams(dp(48)));
            }
        }
        // Fills the last week so its cells keep the same width.
        while (row != null && row.getChildCount() < 7) {
            row.addView(new View(getActivity()), cellParams(dp(48)));
        }
    }

    private LinearLayout newRow() {
        LinearLayout row = new LinearLayout(getActivity());
        row.setOrientation(LinearLayout.HORIZONTAL);
        return row;
    }

    private LinearLayout.LayoutParams cellParams(int height) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, height, 1f);
        params.setMargins(1, 1, 1, 1);
        return params;
    }

    private View newDayCell(final Date date, int dayOfMonth) {
        FrameLayout cell = new FrameLayout(getActivity());
        cell.setTag(date);

        ImageView image = new ImageView(getActivity());
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        cell.addView(image, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        String url = mImageUrls.get(date);
        if (url != null && ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().displayImage(url, image);
        }

        TextView number = new TextView(getActivity());
        number.setText(String.valueOf(dayOfMonth));
        number.setTextColor(url != null ? Color.WHITE : Color.BLACK);
        number.setPadding(dp(4), dp(2), dp(4), dp(2));
        cell.addView(number, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START));

        cell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onSelectDate(date, v);
                }
            }
        });
        return cell;
    }
}
