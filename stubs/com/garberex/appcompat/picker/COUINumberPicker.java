// Stand-in for the maker's UI library number wheel (com.garberex.appcompat.picker.COUINumberPicker): the
// platform NumberPicker with a unit label after the value.
package com.garberex.appcompat.picker;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.NumberPicker;

public class COUINumberPicker extends NumberPicker {
    private String unitText = "";

    public COUINumberPicker(Context context) {
        super(context);
    }

    public COUINumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The unit shown after each value (hours, minutes...). */
    public void setUnitText(String text) {
        unitText = text == null ? "" : text;
        setFormatter(value -> String.format("%02d%s", value, unitText));
    }

    /** Whether the wheel draws its selection background. */
    public void setHasBackground(boolean hasBackground) {
        setBackground(hasBackground ? new android.graphics.drawable.ColorDrawable(0x14000000) : null);
    }
}
