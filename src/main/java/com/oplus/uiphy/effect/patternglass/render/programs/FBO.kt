package com.oplus.uiphy.effect.patternglass.render.programs

import android.opengl.GLES20

/**
 * A framebuffer and the texture it renders into.
 */
class FBO(val framebuffer: Int, val texture: Int) {

    fun release() {
        GLES20.glDeleteFramebuffers(1, intArrayOf(framebuffer), 0)
        GLES20.glDeleteTextures(1, intArrayOf(texture), 0)
    }
}
