// Stand-in for the maker's UI library seek bar under its obfuscated name (com.garberex.appcompat.seekbar.c_2,
// a COUISeekBar): the AppCompat seek bar; k_2 is its change listener (b = progress, a = start, c = stop).
package com.garberex.appcompat.seekbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

import androidx.appcompat.widget.AppCompatSeekBar;

public class c_2 extends AppCompatSeekBar {
    public interface k_2 {
        void b(c_2 seekBar, int progress, boolean fromUser);

        void a(c_2 seekBar);

        void c(c_2 seekBar);
    }

    public c_2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Vibrates on each step where the device can; nothing to vibrate here. */
    public void setEnableAdaptiveVibrator(boolean enable) {
    }

    public void setOnSeekBarChangeListener(final k_2 listener) {
        super.setOnSeekBarChangeListener(listener == null ? null : new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                listener.b(c_2.this, progress, fromUser);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                listener.a(c_2.this);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                listener.c(c_2.this);
            }
        });
    }
}
