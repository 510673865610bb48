/*
 * isSupported ignores its arguments and returns false for any effect and size.
 */
package com.oplus.tbl.exoplayer2.effect;

public final class GlEffectHelper {
    public static boolean isSupported(GlEffect glEffect, int width, int height) {
        return false;
    }
}
