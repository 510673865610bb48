// Stand-in for the maker's UI library toolbar (com.garberex.appcompat.toolbar.COUIToolbar): an AndroidX
// Toolbar whose title can be centred.
package com.garberex.appcompat.toolbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

public class COUIToolbar extends Toolbar {
    public COUIToolbar(Context context) {
        super(context);
    }

    public COUIToolbar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    /** The view showing the title, null while there is no title. */
    @Nullable
    public View getTitleView() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof TextView && getTitle() != null && getTitle().equals(((TextView) child).getText())) {
                return child;
            }
        }
        return null;
    }

    /** Centres the title in the bar. */
    public void setIsTitleCenterStyle(boolean center) {
        View title = getTitleView();
        if (title != null && title.getLayoutParams() instanceof Toolbar.LayoutParams) {
            Toolbar.LayoutParams params = (Toolbar.LayoutParams) title.getLayoutParams();
            params.gravity = center ? Gravity.CENTER_HORIZONTAL : Gravity.START;
            title.setLayoutParams(params);
        }
    }
}
