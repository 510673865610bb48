package xmp

/** One segment of a JPEG file: the bytes that follow its marker and length. */
class JpegSection(val data: ByteArray)
