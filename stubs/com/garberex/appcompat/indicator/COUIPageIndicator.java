// Stand-in for the maker's UI library page indicator (com.garberex.appcompat.indicator.COUIPageIndicator): a row
// of dots; the current one is opaque, a tap on a dot is handed to the listener.
package com.garberex.appcompat.indicator;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

public class COUIPageIndicator extends LinearLayout {
    public interface OnDotClickListener {
        void onClick(int index);
    }

    private OnDotClickListener listener;
    private int current;

    public COUIPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
    }

    public void setDotsCount(int count) {
        removeAllViews();
        int size = (int) (8 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < count; i++) {
            View dot = new View(getContext());
            GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.OVAL);
            shape.setColor(0xFF404040);
            dot.setBackground(shape);
            LayoutParams lp = new LayoutParams(size, size);
            lp.setMargins(size / 2, 0, size / 2, 0);
            final int index = i;
            dot.setOnClickListener(v -> {
                if (listener != null) listener.onClick(index);
            });
            addView(dot, lp);
        }
        setCurrentPosition(Math.min(current, Math.max(count - 1, 0)));
    }

    public void setCurrentPosition(int position) {
        current = position;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setAlpha(i == position ? 1f : 0.3f);
        }
    }

    /** Follows a page scroll: the dot nearer to the visible page becomes current. */
    public void w(int position, float positionOffset, int positionOffsetPixels) {
        setCurrentPosition(positionOffset > 0.5f ? position + 1 : position);
    }

    /** A page was selected. */
    public void x(int position) {
        setCurrentPosition(position);
    }

    public void setOnDotClickListener(OnDotClickListener listener) {
        this.listener = listener;
    }
}
