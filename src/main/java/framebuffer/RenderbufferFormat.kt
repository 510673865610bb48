package framebuffer

/** The internal format that a depth or stencil renderbuffer is stored in. */
class RenderbufferFormat(val internalFormat: Int)
