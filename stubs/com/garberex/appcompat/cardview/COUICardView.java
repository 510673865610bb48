// Stand-in for the maker's UI library card (com.garberex.appcompat.cardview.COUICardView): a plain AndroidX CardView.
package com.garberex.appcompat.cardview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.cardview.widget.CardView;

public class COUICardView extends CardView {
    public COUICardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
