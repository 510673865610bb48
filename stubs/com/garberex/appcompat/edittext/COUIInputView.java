// Stand-in for the maker's UI library input view (com.garberex.appcompat.edittext.COUIInputView): an EditText (j)
// over a count line (f); h is the count limit.
package com.garberex.appcompat.edittext;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class COUIInputView extends LinearLayout {
    /** Told the text after each change. */
    public interface OnEditTextChangeListener {
        void a(Editable editable);
    }

    protected final TextView f;
    protected final COUIEditText j;
    protected int h;

    public COUIInputView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
        j = new COUIEditText(context);
        f = new TextView(context);
        f.setVisibility(View.GONE);
        addView(j, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(f, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public COUIEditText getEditText() {
        return j;
    }

    public void setMaxCount(int count) {
        h = count;
    }

    public void setEnableInputCount(boolean enable) {
        f.setVisibility(enable ? View.VISIBLE : View.GONE);
    }

    public void setOnEditTextChangeListener(final OnEditTextChangeListener listener) {
        j.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                listener.a(s);
            }
        });
    }
}
