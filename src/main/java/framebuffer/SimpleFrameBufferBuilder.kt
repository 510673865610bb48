package framebuffer

/** A FrameBufferBuilder with nothing beyond the base: the attachments its caller adds. */
class SimpleFrameBufferBuilder(width: Int, height: Int) : FrameBufferBuilder(width, height)
