package app.gl.core

import android.graphics.Bitmap
import android.util.Size

class BitmapTexture(  override val name: String,image:Bitmap, override val parameters: Texture2.Parameters):Texture2,Bindable  {
    override var bitmap:Bitmap=image
        private set

    private var textureId:Int=0

    private var size= Size(image.width,image.height)

    private var originalSize= Size(size.width,size.height)

    /**
     * Starts true because nothing has been uploaded for this bitmap yet.
     */
    private var dirty=true

    private var generationId= image.generationId

    /**
     * A nonzero id marks the texture live for isAllocated and clears dirty, so call this only after the
     * upload succeeded.
     */
    override fun setTextureId(id:Int){
        textureId=id
        dirty=false
    }


    override fun isAllocated(): Boolean =textureId!=0

    override fun isDirty():Boolean{
        return dirty
    }

    /**
     * update this [Texture2]'s bitmap
     *
     * @param bitmap new bitmap of this [Texture2]
     */
    override fun updateBitmap(bitmap: Bitmap) {
        this.bitmap = bitmap
        size = Size(bitmap.width, bitmap.height)
        originalSize = Size(bitmap.width, bitmap.height)
        // A changed generationId flags pixels edited in place, even on the same Bitmap object;
        // once set, dirty stays true until setTextureId.
        dirty = dirty || this.bitmap !== bitmap || generationId != bitmap.generationId
        generationId = bitmap.generationId
    }

    override val handle: Int get() = textureId

    override val isReady: Boolean get() = isAllocated()

}
