package graphics

import android.opengl.GLES20

/** Named GL pixel layouts for render targets. */
enum class PixelFormat(val pixelType: pixelformat.PixelFormat) {
    DEFAULT(pixelformat.PixelFormat(GLES20.GL_RGBA, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, 32))
}
