package app.gl.core

import android.graphics.Bitmap

/**
 * A texture in [GlResourceManager]'s queues: the manager uploads its bitmap on the GL thread and
 * sets the texture id, and 0 once it is deleted.
 */
interface Bindable : Texture2 {
    fun setTextureId(id: Int)

    /** True while the texture holds a GL id. */
    fun isAllocated(): Boolean

    /** True when the bitmap changed since the last upload. */
    fun isDirty(): Boolean

    fun updateBitmap(bitmap: Bitmap)
}
