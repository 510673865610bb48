// Stand-in for the maker's UI library theme colour helper (com.garberex.appcompat.theme.b_2): a reads a colour
// attribute of the context's theme.
package com.garberex.appcompat.theme;

import android.content.Context;
import android.content.res.TypedArray;

public final class b_2 {
    private b_2() {
    }

    /** The colour the theme gives attr, black where it gives none. */
    public static int a(Context context, int attr) {
        TypedArray array = context.obtainStyledAttributes(new int[]{attr});
        try {
            return array.getColor(0, 0xFF000000);
        } finally {
            array.recycle();
        }
    }
}
