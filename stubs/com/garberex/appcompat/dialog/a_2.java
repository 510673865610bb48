// Stand-in for the maker's UI library screen-size helper under its obfuscated name
// (com.garberex.appcompat.dialog.a_2), answered from the configuration.
package com.garberex.appcompat.dialog;

import android.content.Context;

public final class a_2 {
    private a_2() {
    }

    /** A tablet: the smallest side is 600dp or more. */
    public static boolean a(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /** A large screen: the current width is 600dp or more (a tablet, an unfolded phone). */
    public static boolean b(Context context) {
        return context.getResources().getConfiguration().screenWidthDp >= 600;
    }

    /** The maker's UI features, which need its ROM. */
    public static boolean c(Context context) {
        return false;
    }
}
