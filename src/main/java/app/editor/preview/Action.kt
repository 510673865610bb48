/*
 * Holds a change type plus a target index and insert count, both defaulting to zero.
 */
package app.editor.preview

data class Action(
    val changeType: ChangeType,
    val toIndex: Int = 0,
    val insertCount: Int = 0,
)
