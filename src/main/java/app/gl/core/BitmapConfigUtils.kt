/*
 * Maps each Bitmap.Config to its bits per channel, bytes per pixel and the OpenGL ES internal
 * format, pixel format and pixel type used to describe its pixels to GL. Every property branches
 * on SDK level 33, and only that branch names RGBA_1010102; on older levels it falls into the else
 * case. Configs not listed get 0 bits per channel, 4 bytes per pixel, GL_RGBA and
 * GL_UNSIGNED_BYTE.
 */
package app.gl.core

import android.graphics.Bitmap
import android.opengl.GLES20
import android.opengl.GLES30
import android.os.Build

/**
 * Bits in the red channel. ALPHA_8 carries no color, so it reports 0, and HARDWARE is reported
 * with the same 8 bits as ARGB_8888.
 */
val Bitmap.Config.redSize: Int
    get() = when {
        Build.VERSION.SDK_INT >= 33 -> when (this) {
            Bitmap.Config.ALPHA_8 -> 0
            Bitmap.Config.RGB_565 -> 5
            Bitmap.Config.ARGB_4444 -> 4
            Bitmap.Config.ARGB_8888 -> 8
            Bitmap.Config.RGBA_F16 -> 16
            Bitmap.Config.HARDWARE -> 8
            Bitmap.Config.RGBA_1010102 -> 10
            else -> 0
        }
        else -> when (this) {
            Bitmap.Config.ALPHA_8 -> 0
            Bitmap.Config.RGB_565 -> 5
            Bitmap.Config.ARGB_4444 -> 4
            Bitmap.Config.ARGB_8888 -> 8
            Bitmap.Config.RGBA_F16 -> 16
            Bitmap.Config.HARDWARE -> 8
            else -> 0
        }
    }

/**
 * RGB_565 is the only config where green differs from red, 6 bits against 5, so 5 + 6 + 5 = 16
 * bits fills its 2 bytes.
 */
val Bitmap.Config.greenSize: Int
    get() = when {
        Build.VERSION.SDK_INT >= 33 -> when (this) {
            Bitmap.Config.ALPHA_8 -> 0
            Bitmap.Config.RGB_565 -> 6
            Bitmap.Config.ARGB_4444 -> 4
            Bitmap.Config.ARGB_8888 -> 8
            Bitmap.Config.RGBA_F16 -> 16
            Bitmap.Config.HARDWARE -> 8
            Bitmap.Config.RGBA_1010102 -> 10
            else -> 0
        }

        else -> when (this) {
            Bitmap.Config.ALPHA_8 -> 0
            Bitmap.Config.RGB_565 -> 6
            Bitmap.Config.ARGB_4444 -> 4
            Bitmap.Config.ARGB_8888 -> 8
            Bitmap.Config.RGBA_F16 -> 16
            Bitmap.Config.HARDWARE -> 8
            else -> 0
        }
    }

val Bitmap.Config.blueSize: Int
    get() = when {
        Build.VERSION.SDK_INT >= 33 -> when (this) {
            Bitmap.Config.ALPHA_8 -> 0
            Bitmap.Config.RGB_565 -> 5
            Bitmap.Config.ARGB_4444 -> 4
            Bitmap.Config.ARGB_8888 -> 8
            Bitmap.Config.RGBA_F16 -> 16
            Bitmap.Config.HARDWARE -> 8
            Bitmap.Config.RGBA_1010102 -> 10
            else -> 0
        }

        else -> when (this) {
            Bitmap.Config.ALPHA_8 -> 0
            Bitmap.Config.RGB_565 -> 5
            Bitmap.Config.ARGB_4444 -> 4
            Bitmap.Config.ARGB_8888 -> 8
            Bitmap.Config.RGBA_F16 -> 16
            Bitmap.Config.HARDWARE -> 8
            else -> 0
        }
    }

/**
 * RGB_565 has no alpha, so 0. RGBA_1010102 keeps 2 bits, so 10 + 10 + 10 + 2 = 32 bits, which
 * matches its 4 bytes.
 */
val Bitmap.Config.alphaSize: Int
    get() = when {
        Build.VERSION.SDK_INT >= 33 -> when (this) {
            Bitmap.Config.ALPHA_8 -> 8
            Bitmap.Config.RGB_565 -> 0
            Bitmap.Config.ARGB_4444 -> 4
            Bitmap.Config.ARGB_8888 -> 8
            Bitmap.Config.RGBA_F16 -> 16
            Bitmap.Config.HARDWARE -> 8
            Bitmap.Config.RGBA_1010102 -> 2
            else -> 0
        }

        else -> when (this) {
            Bitmap.Config.ALPHA_8 -> 8
            Bitmap.Config.RGB_565 -> 0
            Bitmap.Config.ARGB_4444 -> 4
            Bitmap.Config.ARGB_8888 -> 8
            Bitmap.Config.RGBA_F16 -> 16
            Bitmap.Config.HARDWARE -> 8
            else -> 0
        }
    }

/**
 * The else case returns 4 rather than 0, so unknown configs are sized like 8-bit RGBA. For
 * example, a 100x50 ARGB_8888 bitmap needs 100 * 50 * 4 = 20000 bytes, and the same size in
 * RGBA_F16 needs 40000.
 */
val Bitmap.Config.bytesPerPixel: Int
    get() = when {
        Build.VERSION.SDK_INT >= 33 -> when (this) {
            Bitmap.Config.ALPHA_8 -> 1
            Bitmap.Config.RGB_565 -> 2
            Bitmap.Config.ARGB_4444 -> 2
            Bitmap.Config.ARGB_8888 -> 4
            Bitmap.Config.RGBA_F16 -> 8  // 16 bits per channel * 4 channels
            Bitmap.Config.HARDWARE -> 4
            Bitmap.Config.RGBA_1010102 -> 4
            else -> 4
        }

        else -> when (this) {
            Bitmap.Config.ALPHA_8 -> 1
            Bitmap.Config.RGB_565 -> 2
            Bitmap.Config.ARGB_4444 -> 2
            Bitmap.Config.ARGB_8888 -> 4
            Bitmap.Config.RGBA_F16 -> 8  // 16 bits per channel * 4 channels
            Bitmap.Config.HARDWARE -> 4
            else -> 4
        }
    }

// Extension properties for Bitmap.Config
val Bitmap.Config.glInternalFormat: Int
    get() = when {
        // The deep configs use sized internal formats, GL_RGBA16F and GL_RGB10_A2. All other
        // configs use the unsized base format that glFormat also returns, and ARGB_4444, ARGB_8888
        // and HARDWARE all fall to GL_RGBA.
        Build.VERSION.SDK_INT >= 33 -> when (this) {
            Bitmap.Config.ALPHA_8 -> GLES20.GL_ALPHA
            Bitmap.Config.RGB_565 -> GLES20.GL_RGB
            Bitmap.Config.RGBA_F16 -> GLES30.GL_RGBA16F
            Bitmap.Config.RGBA_1010102 -> GLES30.GL_RGB10_A2
            else -> GLES20.GL_RGBA
        }
        else -> when (this) {
            Bitmap.Config.ALPHA_8 -> GLES20.GL_ALPHA
            Bitmap.Config.RGB_565 -> GLES20.GL_RGB
            Bitmap.Config.RGBA_F16 -> GLES30.GL_RGBA16F
            else -> GLES20.GL_RGBA
        }
    }

/**
 * RGBA_1010102 is named explicitly but gets the same GL_RGBA as the else case. RGBA_F16 also gets
 * GL_RGBA, which pairs with its GL_RGBA16F internal format.
 */
val Bitmap.Config.glFormat: Int
    get() = when {
        Build.VERSION.SDK_INT >= 33 -> when (this) {
            Bitmap.Config.ALPHA_8 -> GLES20.GL_ALPHA
            Bitmap.Config.RGB_565 -> GLES20.GL_RGB
            Bitmap.Config.RGBA_1010102 -> GLES20.GL_RGBA
            else -> GLES20.GL_RGBA
        }
        else -> when (this) {
            Bitmap.Config.ALPHA_8 -> GLES20.GL_ALPHA
            Bitmap.Config.RGB_565 -> GLES20.GL_RGB
            else -> GLES20.GL_RGBA
        }
    }

/**
 * Packed types describe how a whole 16- or 32-bit pixel is laid out; for example, RGB_565 pairs
 * GL_RGB with GL_UNSIGNED_SHORT_5_6_5. Eight-bit configs use one unsigned byte per channel.
 */
val Bitmap.Config.glType: Int
    get() = when {
        Build.VERSION.SDK_INT >= 33 -> when (this) {
            Bitmap.Config.RGB_565 -> GLES20.GL_UNSIGNED_SHORT_5_6_5
            Bitmap.Config.ARGB_4444 -> GLES20.GL_UNSIGNED_SHORT_4_4_4_4
            Bitmap.Config.RGBA_F16 -> GLES30.GL_HALF_FLOAT
            Bitmap.Config.RGBA_1010102 -> GLES30.GL_UNSIGNED_INT_2_10_10_10_REV
            else -> GLES20.GL_UNSIGNED_BYTE
        }
        else -> when (this) {
            Bitmap.Config.RGB_565 -> GLES20.GL_UNSIGNED_SHORT_5_6_5
            Bitmap.Config.ARGB_4444 -> GLES20.GL_UNSIGNED_SHORT_4_4_4_4
            Bitmap.Config.RGBA_F16 -> GLES30.GL_HALF_FLOAT
            else -> GLES20.GL_UNSIGNED_BYTE
        }
    }
