/*
 * Passes every available texture frame, null included, straight to a FrameCallback and ignores
 * frame errors.
 */
package app.livewallpaper.render

import media.texture.FrameListener
import media.texture.TextureFrame

class FrameForwarder(private val callback: FrameCallback) : FrameListener {

    interface FrameCallback {
        fun onFrame(frame: TextureFrame?)
    }

    override fun onFrameAvailable(frame: TextureFrame?) {
        callback.onFrame(frame)
    }

    override fun onFrameError(frame: TextureFrame, message: String?) = Unit
}
