package exceptions

/** A texture atlas file that can't be found or read. */
class AtlasException(message: String) : RuntimeException(message)
