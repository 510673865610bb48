// Stand-in for the maker's UI library theme overlay (com.garberex.appcompat.theme.a_2): the system's accent
// overlays don't exist here, so activities keep their manifest theme.
package com.garberex.appcompat.theme;

import android.app.Activity;

public final class a_2 {
    private static final a_2 INSTANCE = new a_2();

    public static a_2 i() {
        return INSTANCE;
    }

    public void b(Activity activity) {
    }
}
