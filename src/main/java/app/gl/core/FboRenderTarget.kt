package app.gl.core

import android.graphics.Bitmap

class FboRenderTarget(
    override val name:String,
    override val parameters: RenderTarget.Parameters,
    private val renderTargetWorker: GlTools
): RenderTarget,PendingRenderTarget   {

    /**
     * -1 means not allocated; both ids arrive through setIds once the resource manager has made the
     * framebuffer. release() binds it as the draw target and allocate() binds the default one again.
     */
    private var framebufferId:Int=-1

    override var textureId:Int=-1
        private set

    override fun allocate() {
        renderTargetWorker.bindFramebuffer()
    }

    override fun release() {
        checkAllocated()
        renderTargetWorker.bindFramebuffer(handle)
    }

    override fun readPixels(): Bitmap {
        checkAllocated()
        return renderTargetWorker.readPixels(
            handle,
            parameters.width,
            parameters.height,
            parameters.pixelConfig
        )
    }

    override fun isAllocated(): Boolean =handle!=-1

    override val handle: Int get() =framebufferId

    override fun upload(bitmap: Bitmap) {
        checkAllocated()
        renderTargetWorker.uploadTexture(textureId, bitmap)
    }

    override fun setIds(framebufferId: Int, textureId: Int) {
        this.framebufferId = framebufferId
        this.textureId = textureId
    }

    /**
     * Guards every call that touches GL: throws IllegalStateException until setIds has supplied a
     * framebuffer id other than -1.
     */
    private fun checkAllocated() {
        if (!isAllocated()) {
            throw IllegalStateException("Invalid GLTextureRenderTarget")
        }
    }
}
