// Stand-in for the maker's UI library chip (com.garberex.appcompat.chip.COUIChip): a checkable text button (an
// AppCompat check box without its box), so it inflates under any AppCompat theme.
package com.garberex.appcompat.chip;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;

public class COUIChip extends AppCompatCheckBox {
    public COUIChip(Context context, AttributeSet attrs) {
        super(context, attrs);
        setButtonDrawable(null);
    }
}
