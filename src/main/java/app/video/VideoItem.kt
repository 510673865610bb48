/*
 * Pairs a video URI with optional cipher transformation, key and IV strings.
 */
package app.video

data class VideoItem(
    val uri: String,
    val cipherData: CipherData? = null
) {
    data class CipherData(
        val transformation: String,
        val key: String,
        val iv: String
    )
}
