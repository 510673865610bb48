// Stand-in for the maker's UI library alert dialog builder (com.garberex.appcompat.dialog.COUIAlertDialogBuilder):
// a plain AndroidX AlertDialog builder, except that a message set with a list shows above the list.
package com.garberex.appcompat.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.widget.TextViewCompat;

public class COUIAlertDialogBuilder extends AlertDialog.Builder {
    private CharSequence message;
    private ListAdapter adapter;

    public COUIAlertDialogBuilder(Context context) {
        super(context);
    }

    public COUIAlertDialogBuilder(Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    public COUIAlertDialogBuilder setTitle(int titleId) {
        super.setTitle(titleId);
        return this;
    }

    @Override
    public COUIAlertDialogBuilder setTitle(CharSequence title) {
        super.setTitle(title);
        return this;
    }

    @Override
    public COUIAlertDialogBuilder setMessage(CharSequence message) {
        this.message = message;
        super.setMessage(message);
        return this;
    }

    @Override
    public COUIAlertDialogBuilder setAdapter(ListAdapter adapter, DialogInterface.OnClickListener listener) {
        this.adapter = adapter;
        super.setAdapter(adapter, listener);
        return this;
    }

    // AndroidX drops the list when a message is set too, so the message goes in as the list's header row.
    @Override
    public AlertDialog create() {
        if (adapter == null || message == null) return super.create();
        super.setMessage(null);
        AlertDialog dialog = super.create();
        super.setMessage(message);
        TextView header = new TextView(dialog.getContext());
        TextViewCompat.setTextAppearance(header, androidx.appcompat.R.style.TextAppearance_AppCompat_Subhead);
        int padding = Math.round(24 * dialog.getContext().getResources().getDisplayMetrics().density);
        header.setPadding(padding, 0, padding, 0);
        header.setText(message);
        dialog.getListView().addHeaderView(header, null, false);
        return dialog;
    }
}
