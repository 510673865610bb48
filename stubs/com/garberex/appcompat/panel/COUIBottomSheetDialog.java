// Stand-in for the maker's UI library bottom sheet dialog (com.garberex.appcompat.panel.COUIBottomSheetDialog):
// a plain AppCompat dialog docked at the bottom whose panel background can be set; its dismiss listener is
// called once, also when the panel (e_2) closes it.
package com.garberex.appcompat.panel;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialog;

public class COUIBottomSheetDialog extends AppCompatDialog {
    private OnDismissListener dismissListener;

    public COUIBottomSheetDialog(Context context) {
        super(context);
        Window window = getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /** The panel's background drawable. */
    public void Q2(Drawable drawable) {
        if (getWindow() != null) {
            getWindow().setBackgroundDrawable(drawable);
        }
    }

    /** The panel's background colour. */
    public void J2(int color) {
        if (getWindow() != null) {
            getWindow().setBackgroundDrawable(new ColorDrawable(color));
        }
    }

    /** Keeps the listener: the panel clears the dialog's listener before it dismisses it, then calls this one. */
    @Override
    public void setOnDismissListener(@Nullable OnDismissListener listener) {
        if (listener != null) {
            dismissListener = listener;
        }
        super.setOnDismissListener(listener == null ? null : dialog -> dispatchDismiss());
    }

    /** Calls the kept dismiss listener, once. */
    void dispatchDismiss() {
        OnDismissListener listener = dismissListener;
        dismissListener = null;
        if (listener != null) {
            listener.onDismiss(this);
        }
    }
}
