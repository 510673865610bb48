/*
 * Immutable record pairing an input id with a limit, a mutable string list and two output
 * integers.
 */
package app.widget.editor

data class ImgInputData(
    val inputId: Int,
    val max: Int,
    val value: MutableList<String>,
    val outputX: Int,
    val outputY: Int
)
