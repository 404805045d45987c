/* Stand-in for Caldroid's CaldroidListener (not served by any registry): what the calendar tells
 * its owner. */
package com.roomorama.caldroid;

import android.view.View;

import java.util.Date;

public abstract class CaldroidListener {

    /** A day cell was tapped; date is that day at midnight. */
    public abstract void onSelectDate(Date date, View view);

    /** The shown month; month is 1-based (January is 1). */
    public void onChangeMonth(int month, int year) {
    }
}
