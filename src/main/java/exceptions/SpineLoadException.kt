package exceptions

/** A skeleton file that can't be found or read. */
class SpineLoadException(message: String) : RuntimeException(message)
