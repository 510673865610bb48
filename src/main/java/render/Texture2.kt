package render

import android.graphics.Bitmap
import android.opengl.GLES20
import android.opengl.GLUtils
import lifecycle.Disposable
import texture.BitmapTextureData
import texture.TextureData

/**
 * A GL texture of [target] made from [data] (or left empty, as for an external OES texture that a
 * SurfaceTexture fills). Created on the GL thread.
 */
open class Texture2(val target: Int, private val data: TextureData?) : Disposable {
    var textureId: Int = 0
        private set

    /** Taken before the data's bitmap may be recycled in init. */
    private val pixelWidth = data?.getWidth() ?: 0
    private val pixelHeight = data?.getHeight() ?: 0

    constructor(data: TextureData) : this(GLES20.GL_TEXTURE_2D, data)

    constructor(bitmap: Bitmap) : this(BitmapTextureData(bitmap, false, false))

    init {
        val ids = IntArray(1)
        GLES20.glGenTextures(1, ids, 0)
        textureId = ids[0]
        bind()
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
        if (data != null) {
            if (data.getType() == TextureData.TextureType.BITMAP) {
                val bitmap = data.consumeBitmap()
                if (bitmap != null) {
                    GLUtils.texImage2D(target, 0, bitmap, 0)
                    if (data.isManaged()) bitmap.recycle()
                }
            } else {
                if (!data.isPrepared()) data.prepare()
                data.upload(target)
            }
        }
    }

    fun bind() {
        GLES20.glBindTexture(target, textureId)
    }

    fun getHandle(): Int = textureId

    /** Pixel size of the data the texture was made from; 0 for an empty (external) texture. */
    fun getWidth(): Int = pixelWidth

    fun getHeight(): Int = pixelHeight

    fun setFilter(minFilter: TextureFilter, magFilter: TextureFilter) {
        bind()
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, minFilter.glEnum)
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, magFilter.glEnum)
    }

    fun setWrap(u: TextureWrap, v: TextureWrap) {
        bind()
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, u.glEnum)
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, v.glEnum)
    }

    /** Filters by the names a texture atlas file uses. */
    enum class TextureFilter(val glEnum: Int) {
        Nearest(GLES20.GL_NEAREST),
        Linear(GLES20.GL_LINEAR),
        MipMap(GLES20.GL_LINEAR_MIPMAP_LINEAR),
        MipMapNearestNearest(GLES20.GL_NEAREST_MIPMAP_NEAREST),
        MipMapLinearNearest(GLES20.GL_LINEAR_MIPMAP_NEAREST),
        MipMapNearestLinear(GLES20.GL_NEAREST_MIPMAP_LINEAR),
        MipMapLinearLinear(GLES20.GL_LINEAR_MIPMAP_LINEAR)
    }

    enum class TextureWrap(val glEnum: Int) {
        MirroredRepeat(GLES20.GL_MIRRORED_REPEAT),
        ClampToEdge(GLES20.GL_CLAMP_TO_EDGE),
        Repeat(GLES20.GL_REPEAT)
    }

    /** Makes unit 0 the active texture unit. */
    fun activate() {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
    }

    /** Binds the texture to unit 0. */
    fun use() {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        bind()
    }

    override fun dispose() {
        GLES20.glDeleteTextures(1, intArrayOf(textureId), 0)
        data?.dispose()
    }
}
