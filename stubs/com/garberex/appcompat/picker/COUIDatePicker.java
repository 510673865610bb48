// Stand-in for the maker's UI library date wheel (com.garberex.appcompat.picker.COUIDatePicker): the platform
// DatePicker; y sets the shown date.
package com.garberex.appcompat.picker;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.DatePicker;

public class COUIDatePicker extends DatePicker {
    public COUIDatePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows year, month (0-based) and day. */
    public void y(int year, int month, int dayOfMonth) {
        updateDate(year, month, dayOfMonth);
    }
}
