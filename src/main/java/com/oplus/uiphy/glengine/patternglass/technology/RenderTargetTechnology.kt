/*
 * Prepares a render target whose size and pixel config match each input bitmap. The target is
 * stored in the resource manager under a fixed name. It is reused across calls until the bitmap's
 * width, height or config changes, and it is released on close. The viewport follows the bitmap
 * size, which is tracked so the viewport is only reset when the size changes. init must run before
 * process, because both use the stored renderer context.
 */
package com.oplus.uiphy.glengine.patternglass.technology

import android.graphics.Bitmap
import com.oplus.uiphy.glengine.patternglass.PatternGlassRenderer.RenderTechnology
import com.oplus.uiphy.glengine.patternglass.PatternGlassRenderer.RendererContext
import app.gl.core.RenderTarget
import support.Logger2

internal class RenderTargetTechnology : RenderTechnology<Bitmap, RenderTarget> {

    override val name: String = "RenderTargetUiPhyTechnology"

    /**
     * Holds the last viewport size set. It starts at 0×0, so the first bitmap always updates the
     * viewport.
     */
    private val size = Size2()

    private lateinit var rendererContext: RendererContext

    override fun init(rendererContext: RendererContext) {
        this.rendererContext = rendererContext
        rendererContext.clear()
    }

    override fun process(input: Bitmap): RenderTarget {
        val target = obtainRenderTarget(input)
        target.release()
        // For example, going from 1080×2400 to 540×1200 resets the viewport to 540×1200; an
        // unchanged size skips this block.
        if (input.width != size.width || input.height != size.height) {
            rendererContext.setViewport(width = input.width, height = input.height)
            size.width = input.width
            size.height = input.height
            Logger2.debug(TAG) { "[process] resize to $size" }
        }
        rendererContext.clear()
        target.allocate()
        return target
    }

    // Reuses the cached render target when its size and config match the bitmap, otherwise recreates it.
    private fun obtainRenderTarget(input: Bitmap): RenderTarget {
        val targetWidth = input.width
        val targetHeight = input.height
        // The bitmap's config must be non-null; a null config throws here.
        val targetPixelFormat: Bitmap.Config = input.config!!
        val resManager = rendererContext.resManager
        val cachedBuffer = resManager.renderTargetLookup[RENDER_TARGET_NAME]
        // On any mismatch, the old target is released first so that the name is free before a new
        // target is created under it.
        if (cachedBuffer == null || cachedBuffer.parameters.width != targetWidth || cachedBuffer.parameters.height != targetHeight || cachedBuffer.parameters.pixelConfig != targetPixelFormat) {
            resManager.releaseRenderTarget(RENDER_TARGET_NAME)
            return resManager.createRenderTarget(
                RENDER_TARGET_NAME, RenderTarget.Parameters(
                    width = targetWidth,
                    height = targetHeight,
                    pixelConfig = targetPixelFormat
                )
            )
        } else {
            return cachedBuffer
        }
    }

    override fun close() {
        super.close()

        rendererContext.resManager.releaseRenderTarget(RENDER_TARGET_NAME)
    }

    private data class Size2(
        var width: Int = 0,
        var height: Int = 0,
    ) {
        override fun toString(): String = "Size(w=$width, h=$height)"
    }

    private companion object {
        private const val TAG = "RenderTargetUiPhyTechnology"
        private const val RENDER_TARGET_NAME = "RenderTargetUiPhyTechnology.RenderTarget"
    }
}
