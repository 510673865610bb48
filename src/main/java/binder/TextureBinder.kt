package binder

import android.opengl.GLES20
import render.Texture2

/**
 * Hands out texture units [offset]..[offset]+[count]-1 in turn between begin() and end(); bind()
 * binds a texture to the next unit and returns that unit for the sampler uniform. [method] names
 * the way units are reused; only round robin exists.
 */
class TextureBinder(private val method: Int, private val offset: Int, private val count: Int) {
    private var next = 0

    /** Round robin over the eight units every GLES device has. */
    constructor(method: Int) : this(method, 0, 8)

    fun begin() {
        next = 0
    }

    fun bind(texture: Texture2): Int {
        val unit = offset + next % count
        next++
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit)
        texture.bind()
        return unit
    }

    fun end() {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
    }
}
