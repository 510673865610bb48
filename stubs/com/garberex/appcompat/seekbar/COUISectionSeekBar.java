// Stand-in for the maker's UI library sectioned seek bar (com.garberex.appcompat.seekbar.COUISectionSeekBar):
// the c_2 seek bar, stepping by one section.
package com.garberex.appcompat.seekbar;

import android.content.Context;
import android.util.AttributeSet;

public class COUISectionSeekBar extends c_2 {
    public COUISectionSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
