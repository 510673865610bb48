// Stand-in for the maker's UI library dialog builder under its obfuscated name (com.garberex.appcompat.dialog.b_2):
// the COUIAlertDialogBuilder stand-in, optionally themed and styled.
package com.garberex.appcompat.dialog;

import android.content.Context;
import android.view.ContextThemeWrapper;

public class b_2 extends COUIAlertDialogBuilder {
    public b_2(Context context) {
        super(context);
    }

    public b_2(Context context, int theme) {
        super(context, theme);
    }

    public b_2(Context context, int theme, int style) {
        super(new ContextThemeWrapper(context, theme), style);
    }

    @Override
    public b_2 setTitle(int titleId) {
        super.setTitle(titleId);
        return this;
    }

    @Override
    public b_2 setTitle(CharSequence title) {
        super.setTitle(title);
        return this;
    }
}
