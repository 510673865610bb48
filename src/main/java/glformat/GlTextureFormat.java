/*
 * Shared PixelFormat constants, each pairing a sized internal format with a pixel format and a
 * component type; the last argument equals the layout's bits per pixel, so RG16F gives 2 × 16 =
 * 32.
 */
package glformat;

import android.opengl.GLES20;
import android.opengl.GLES30;

import pixelformat.PixelFormat;

/** The pixel formats the weather effects ask frame buffers and textures for. */
public final class GlTextureFormat {
    /**
     * Private, so the class only holds constants.
     */
    private GlTextureFormat() {
    }

    public static final PixelFormat RGBA8888 = new PixelFormat(GLES30.GL_RGBA8, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, 32);
    public static final PixelFormat RG8 = new PixelFormat(GLES30.GL_RG8, GLES30.GL_RG, GLES20.GL_UNSIGNED_BYTE, 16);
    public static final PixelFormat R8 = new PixelFormat(GLES30.GL_R8, GLES30.GL_RED, GLES20.GL_UNSIGNED_BYTE, 8);
    /**
     * The half-float types come from GL ES 3.0.
     */
    public static final PixelFormat R16F = new PixelFormat(GLES30.GL_R16F, GLES30.GL_RED, GLES30.GL_HALF_FLOAT, 16);
    public static final PixelFormat RG16F = new PixelFormat(GLES30.GL_RG16F, GLES30.GL_RG, GLES30.GL_HALF_FLOAT, 32);
}
