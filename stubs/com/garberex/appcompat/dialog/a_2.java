// Stand-in for the maker's UI library device checks (com.garberex.appcompat.dialog.a_2, names kept as the code uses them): a = tablet, b = foldable, c = fold feature switched on.
package com.garberex.appcompat.dialog;

import android.content.Context;
import android.content.res.Resources;

public final class a_2 {
    private a_2() {
    }

    public static boolean a(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static boolean b(Context context) {
        Resources res = context.getResources();
        int id = res.getIdentifier("config_lidControlsDisplayFold", "bool", "android");
        return id > 0 && res.getBoolean(id);
    }

    public static boolean c(Context context) {
        return b(context);
    }
}
