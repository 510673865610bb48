// Stand-in for the maker's UI library edit text (com.garberex.appcompat.edittext.COUIEditText): the AppCompat
// edit text; the box background modes have no drawing here.
package com.garberex.appcompat.edittext;

import android.content.Context;

import androidx.appcompat.widget.AppCompatEditText;

public class COUIEditText extends AppCompatEditText {
    public COUIEditText(Context context) {
        super(context);
    }

    /** 0: no box, the line under the text only. */
    public void setBoxBackgroundMode(int mode) {
    }
}
