// Stand-in for the maker's UI library time wheel (com.garberex.appcompat.picker.COUITimeLimitPicker): an hour and
// a minute COUINumberPicker side by side.
package com.garberex.appcompat.picker;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class COUITimeLimitPicker extends LinearLayout {
    /** Told the new hour and minute when either wheel moves. */
    public interface OnTimeChangedListener {
        void onTimeChanged(COUITimeLimitPicker view, int hourOfDay, int minute);
    }

    private final COUINumberPicker hourSpinner;
    private final COUINumberPicker minuteSpinner;
    private boolean is24HourView = true;
    private OnTimeChangedListener listener;

    public COUITimeLimitPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        hourSpinner = new COUINumberPicker(context);
        minuteSpinner = new COUINumberPicker(context);
        hourSpinner.setMinValue(0);
        hourSpinner.setMaxValue(23);
        minuteSpinner.setMinValue(0);
        minuteSpinner.setMaxValue(59);
        addView(hourSpinner, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        addView(minuteSpinner, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        hourSpinner.setOnValueChangedListener((picker, oldVal, newVal) -> notifyChanged());
        minuteSpinner.setOnValueChangedListener((picker, oldVal, newVal) -> notifyChanged());
    }

    private void notifyChanged() {
        if (listener != null) {
            listener.onTimeChanged(this, hourSpinner.getValue(), minuteSpinner.getValue());
        }
    }

    public COUINumberPicker getHourSpinner() {
        return hourSpinner;
    }

    public COUINumberPicker getMinuteSpinner() {
        return minuteSpinner;
    }

    /** Shows the given hour (0-23) and minute. */
    public void j(int hourOfDay, int minute) {
        hourSpinner.setValue(hourOfDay);
        minuteSpinner.setValue(minute);
    }

    public void setIs24HourView(boolean value) {
        is24HourView = value;
    }

    /** Whether the AM/PM text is shown; the hour wheel here always counts 0-23. */
    public void setTextVisibility(boolean visible) {
    }

    public void setOnTimeChangedListener(OnTimeChangedListener listener) {
        this.listener = listener;
    }
}
