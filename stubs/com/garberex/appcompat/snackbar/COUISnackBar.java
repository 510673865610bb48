// Stand-in for the maker's UI library snack bar (com.garberex.appcompat.snackbar.COUISnackBar): a Material
// Snackbar under the maker's obfuscated member names.
package com.garberex.appcompat.snackbar;

import android.view.View;

import com.google.android.material.snackbar.Snackbar;

public class COUISnackBar {
    private final Snackbar snackbar;

    private COUISnackBar(Snackbar snackbar) {
        this.snackbar = snackbar;
    }

    /** A snack bar over the given view, showing the message for the given milliseconds. */
    public static COUISnackBar w(View view, String message, int durationMillis) {
        return new COUISnackBar(Snackbar.make(view, message, durationMillis));
    }

    /** The action button and what it does. */
    public void y(String actionText, View.OnClickListener listener) {
        snackbar.setAction(actionText, listener);
    }

    /** Shows the snack bar. */
    public void z() {
        snackbar.show();
    }
}
