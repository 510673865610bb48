package graphics

/** The pixel formats a texture atlas page names in its "format" entry. */
enum class Format {
    Alpha, Intensity, LuminanceAlpha, RGB565, RGBA4444, RGB888, RGBA8888
}
