package app.file.reader

/**
 * The header of a live photo: the cover frame time in microseconds and, when the video is embedded
 * after the still image, where it lies in the file.
 */
class Source(val coverTime: Long, val micro: Micro?) {
    class Micro(val offset: Long, val length: Long)
}
