/*
 * Maps a blend-mode name to a PorterDuffXfermode, or null when the name is empty or unknown.
 */
package com.heytap.widgetengine.util;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.text.TextUtils;

import java.util.Locale;

/** The blend mode an Image names in its xfermode attribute (src_in, dst_out, multiply...). */
public final class XfermodeParser {
    private XfermodeParser() {
    }

    public static PorterDuffXfermode parse(String name) {
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        try {
            // The name is trimmed and upper-cased with Locale.US to match the PorterDuff.Mode
            // constants, so "src_in" finds SRC_IN on any device locale.
            return new PorterDuffXfermode(PorterDuff.Mode.valueOf(name.trim().toUpperCase(Locale.US)));
        } catch (IllegalArgumentException e) {
            WeLog.warn("XfermodeParser", "unknown xfermode " + name);
            return null;
        }
    }
}
