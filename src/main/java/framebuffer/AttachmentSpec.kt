/*
 * Describes one framebuffer attachment: its pixel format, plus flags saying whether it holds
 * depth, stencil or colour.
 */
package framebuffer

import pixelformat.PixelFormat

class AttachmentSpec(pixelFormat: PixelFormat) {
    @JvmField
    var pixelFormat: PixelFormat = pixelFormat
    val isColor: Boolean
        get() = !depth && !stencil
    var depth: Boolean = false
        private set
    var stencil: Boolean = false
        private set

}
