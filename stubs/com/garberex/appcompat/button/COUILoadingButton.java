// Stand-in for the maker's UI library loading button (com.garberex.appcompat.button.COUILoadingButton): a button
// that shows its loading text while loading (K) and its own label (the text it was
// inflated with) again when done (J).
package com.garberex.appcompat.button;

import android.content.Context;
import android.util.AttributeSet;

public class COUILoadingButton extends COUIButton {
    private boolean showLoadingText;
    private CharSequence loadingText;
    private CharSequence idleText;
    private boolean loading;

    public COUILoadingButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        idleText = getText();
    }

    public void setShowLoadingText(boolean show) {
        showLoadingText = show;
        if (loading) showState();
    }

    public void setLoadingText(CharSequence text) {
        loadingText = text;
        if (loading) showState();
    }

    /** Starts the loading state. */
    public void K() {
        loading = true;
        showState();
    }

    /** Ends the loading state. */
    public void J() {
        loading = false;
        if (idleText != null) setText(idleText);
    }

    public boolean isLoading() {
        return loading;
    }

    private void showState() {
        if (showLoadingText && loadingText != null) setText(loadingText);
    }
}
