package pixelformat

/**
 * A GL pixel layout: the internal format, the format and the type that glTexImage2D takes, and
 * the size of one pixel in bits.
 */
class PixelFormat(
    private val internalFormat: Int,
    private val glFormat: Int,
    private val glType: Int,
    private val bitsPerPixel: Int
) {
    fun getInternalFormat(): Int = internalFormat

    fun getGlFormat(): Int = glFormat

    fun getGlType(): Int = glType

    fun getBitsPerPixel(): Int = bitsPerPixel
}
