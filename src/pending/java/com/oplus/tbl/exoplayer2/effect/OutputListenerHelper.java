/*
 * Both methods have empty bodies: the listener, texture info and timestamp are accepted, but
 * nothing is forwarded to the listener.
 */
package com.oplus.tbl.exoplayer2.effect;

import com.oplus.tbl.exoplayer2.GlTextureInfo;

public final class OutputListenerHelper {
    public static void onOutputStreamEnded(GlShaderProgram.OutputListener outputListener) {
    }

    public static void onOutputFrameAvailable(GlShaderProgram.OutputListener outputListener, GlTextureInfo glTextureInfo, long presentationTimeUs) {
    }
}
