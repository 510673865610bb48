/*
 * Offers two ways to turn an RgbMatrix into a shader program. createShaderProgram builds a
 * DefaultShaderProgram with an empty first list and the matrix in the second. toGlShaderProgram
 * defers to the matrix's own conversion. Either may throw VideoFrameProcessingException.
 */
package com.oplus.tbl.exoplayer2.effect;

import android.content.Context;

import util.ReportUtil;

import com.oplus.tbl.exoplayer2.VideoFrameProcessingException;

public final class RgbMatrixHelper {
    public static BaseGlShaderProgram createShaderProgram(RgbMatrix rgbMatrix, Context context, boolean useHdr) throws VideoFrameProcessingException {
        return DefaultShaderProgram.create(context, ReportUtil.emptyList(), ReportUtil.listOf(rgbMatrix), useHdr);
    }

    public static GlShaderProgram toGlShaderProgram(RgbMatrix rgbMatrix, Context context, boolean useHdr) throws VideoFrameProcessingException {
        return rgbMatrix.toGlShaderProgram(context, useHdr);
    }
}
