package app.editor.preview

/**
 * Both integer arguments are optional and default to zero.
 */
data class Action(
    val event: ChangeType,
    val p0: Int = 0,
    val p1: Int = 0,
)
