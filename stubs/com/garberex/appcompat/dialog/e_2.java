// Stand-in for the maker's UI library progress dialog builder under its obfuscated name
// (com.garberex.appcompat.dialog.e_2): h builds an alert dialog with a spinner and the given text.
package com.garberex.appcompat.dialog;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

public class e_2 {
    private final Context context;
    private final CharSequence text;

    public e_2(Context context, CharSequence text) {
        this.context = context;
        this.text = text;
    }

    /** Builds the dialog; the caller shows it. */
    public AlertDialog h() {
        LinearLayout layout = new LinearLayout(context);
        layout.setPadding(48, 48, 48, 48);
        layout.addView(new ProgressBar(context));
        TextView label = new TextView(context);
        label.setText(text);
        label.setPadding(32, 0, 0, 0);
        layout.addView(label);
        return new AlertDialog.Builder(context).setView(layout).create();
    }
}
