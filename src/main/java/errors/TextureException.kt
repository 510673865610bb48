package errors

/** An image that can't be decoded into a texture. */
class TextureException(message: String) : RuntimeException(message)
