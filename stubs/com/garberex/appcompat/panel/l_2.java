// Stand-in for the maker's UI library panel fragment under its obfuscated name
// (com.garberex.appcompat.panel.l_2, a COUIPanelFragment): a drag handle, a toolbar and a content container,
// laid out in a column; subclasses fill them in a2.
package com.garberex.appcompat.panel;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.garberex.appcompat.toolbar.COUIToolbar;

public class l_2 extends Fragment {
    private View dragView;
    private COUIToolbar toolbar;
    private int containerId;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        dragView = new View(inflater.getContext());
        root.addView(dragView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 24));
        toolbar = new COUIToolbar(inflater.getContext());
        root.addView(toolbar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        FrameLayout content = new FrameLayout(inflater.getContext());
        containerId = View.generateViewId();
        content.setId(containerId);
        root.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        a2(view);
    }

    /** Fills the panel; called once its views exist. */
    public void a2(View view) {
    }

    /** The panel's toolbar. */
    public COUIToolbar Z1() {
        return toolbar;
    }

    /** The id of the container the content fragment goes into. */
    public int S1() {
        return containerId;
    }

    /** The drag handle above the toolbar. */
    public View V1() {
        return dragView;
    }

    /** Hides the drag handle. */
    public void n2() {
        dragView.setVisibility(View.GONE);
    }

    /** Takes the given toolbar as the panel's toolbar. */
    public void j2(COUIToolbar bar) {
        toolbar = bar;
    }

    /** Touches on the panel go to this listener first. */
    public void g2(View.OnTouchListener listener) {
        if (getView() != null) {
            getView().setOnTouchListener(listener);
        }
    }

    /** Keys pressed while the panel's dialog has focus go to this listener. */
    public void e2(DialogInterface.OnKeyListener listener) {
        Fragment parent = getParentFragment();
        Dialog dialog = parent instanceof DialogFragment ? ((DialogFragment) parent).getDialog() : null;
        if (dialog != null) {
            dialog.setOnKeyListener(listener);
        }
    }
}
