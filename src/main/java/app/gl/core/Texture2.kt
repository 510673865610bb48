/*
 * Describes a texture of type "texture" built from a Bitmap, with Parameters holding the GL
 * target, mipmap level, border, filters and wrap modes used when it is uploaded.
 */
package app.gl.core

import android.graphics.Bitmap
import android.opengl.GLES20

interface Texture2 : GlObject {
    val parameters:Parameters
    val bitmap:Bitmap

    override val type: String get() = "texture"

    /**
     * The constructor defaults give linear filters and mirrored repeat on all three axes, so
     * Parameters() is not equal to default, which uses GL_REPEAT.
     */
    data class Parameters(
        val target:Int=GLES20.GL_TEXTURE_2D,
        val mipmap:Int=0,
        val border:Int=0,
        val magFilter:Int=GLES20.GL_LINEAR,
        val minFilter:Int=GLES20.GL_LINEAR,
        val wrapR:Int=GLES20.GL_MIRRORED_REPEAT,
        val wrapS:Int=GLES20.GL_MIRRORED_REPEAT,
        val wrapT:Int=GLES20.GL_MIRRORED_REPEAT
    ) {
        companion object {
            /**
             * Reads a lazy value, so every call returns the same single repeat-wrapping instance,
             * built on first use.
             */
            val default:Parameters get() = repeatParameters.value

            private val repeatParameters=lazy {
                Parameters(wrapS = GLES20.GL_REPEAT,wrapT = GLES20.GL_REPEAT,wrapR = GLES20.GL_REPEAT)
            }

            private val mirroredParameters=lazy {
                Parameters(wrapS = GLES20.GL_MIRRORED_REPEAT,wrapT = GLES20.GL_MIRRORED_REPEAT,wrapR = GLES20.GL_MIRRORED_REPEAT)
            }

            private val mipmapParameters=lazy {
                Parameters(minFilter = GLES20.GL_LINEAR_MIPMAP_LINEAR)
            }
        }
    }


}
