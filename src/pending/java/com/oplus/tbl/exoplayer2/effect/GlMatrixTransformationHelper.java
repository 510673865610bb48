/*
 * Static helpers built around a GlMatrixTransformation. createSize returns a Size of the given
 * width and height and ignores the transformation. createShaderProgram builds a
 * DefaultShaderProgram with the transformation in the first list and an empty second list.
 * createGlShaderProgram defers to the transformation's own toGlShaderProgram.
 */
package com.oplus.tbl.exoplayer2.effect;

import android.content.Context;

import util.ReportUtil;

import com.oplus.tbl.exoplayer2.VideoFrameProcessingException;
import com.oplus.tbl.exoplayer2.util.Size;

public final class GlMatrixTransformationHelper {
    public static Size createSize(GlMatrixTransformation glMatrixTransformation, int width, int height) {
        return new Size(width, height);
    }

    public static BaseGlShaderProgram createShaderProgram(GlMatrixTransformation glMatrixTransformation, Context context, boolean useHdr) throws VideoFrameProcessingException {
        return DefaultShaderProgram.create(context, ReportUtil.listOf(glMatrixTransformation), ReportUtil.emptyList(), useHdr);
    }

    public static GlShaderProgram createGlShaderProgram(GlMatrixTransformation glMatrixTransformation, Context context, boolean useHdr) throws VideoFrameProcessingException {
        return glMatrixTransformation.toGlShaderProgram(context, useHdr);
    }
}
