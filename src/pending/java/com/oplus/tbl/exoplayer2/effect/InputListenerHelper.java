/*
 * Each method takes an input listener, plus texture info in one case, and returns without calling
 * the listener or using any argument.
 */
package com.oplus.tbl.exoplayer2.effect;

import com.oplus.tbl.exoplayer2.GlTextureInfo;

public final class InputListenerHelper {
    public static void onReadyToAcceptInputFrame(GlShaderProgram.InputListener inputListener) {
    }

    public static void onInputFrameProcessed(GlShaderProgram.InputListener inputListener, GlTextureInfo glTextureInfo) {
    }

    public static void onInputStreamEnded(GlShaderProgram.InputListener inputListener) {
    }
}
