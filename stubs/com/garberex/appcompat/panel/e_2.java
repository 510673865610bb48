// Stand-in for the maker's UI library bottom sheet panel under its obfuscated name
// (com.garberex.appcompat.panel.e_2, a COUIBottomSheetDialogFragment): an AndroidX DialogFragment whose
// dialog hosts the panel fragment set with G2; closing the panel calls the dismiss listener set on its dialog.
package com.garberex.appcompat.panel;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

public class e_2 extends DialogFragment {
    private Fragment panelFragment;
    private int height = ViewGroup.LayoutParams.WRAP_CONTENT;
    private boolean draggable = true;
    private boolean showInMaxHeight;
    private boolean outsideClickable;
    private boolean skipCollapsed;

    /** The fragment shown inside the panel. */
    public void G2(Fragment fragment) {
        panelFragment = fragment;
    }

    /** The panel's height in pixels. */
    public void E2(int panelHeight) {
        height = panelHeight;
        applyHeight();
    }

    /** Whether the panel can be dragged. */
    public void L2(boolean value) {
        draggable = value;
    }

    /** Whether the panel opens at its full height. */
    public void F2(boolean value) {
        showInMaxHeight = value;
    }

    /** Whether touches outside the panel reach the views below. */
    public void C2(boolean value) {
        outsideClickable = value;
    }

    /** Whether the panel skips its collapsed state. */
    public void D2(boolean value) {
        skipCollapsed = value;
    }

    /** Closes the panel; the animation flag has nothing to animate here. */
    public void u2(boolean withAnimation) {
        if (getFragmentManager() != null) {
            dismissAllowingStateLoss();
        }
    }

    /** The panel's dialog, null before it is shown. */
    @Nullable
    public COUIBottomSheetDialog v2() {
        return (COUIBottomSheetDialog) getDialog();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        COUIBottomSheetDialog dialog = new COUIBottomSheetDialog(requireContext());
        dialog.setCanceledOnTouchOutside(!outsideClickable);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(inflater.getContext());
        root.setId(View.generateViewId());
        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (panelFragment != null && savedInstanceState == null) {
            getChildFragmentManager().beginTransaction().replace(view.getId(), panelFragment).commitNow();
        }
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        ((COUIBottomSheetDialog) dialog).dispatchDismiss();
    }

    @Override
    public void onStart() {
        super.onStart();
        applyHeight();
    }

    private void applyHeight() {
        Dialog dialog = getDialog();
        if (dialog != null && dialog.getWindow() != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, height);
        }
    }
}
