// Stand-in for the maker's UI library switch (com.garberex.appcompat.couiswitch.COUISwitch): a plain Switch;
// T(checked, animate) is the checked-state setter under the name the code uses.
package com.garberex.appcompat.couiswitch;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Switch;

public class COUISwitch extends Switch {
    public COUISwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void T(boolean checked, boolean animate) {
        setChecked(checked);
    }
}
