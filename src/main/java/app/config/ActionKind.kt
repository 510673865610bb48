package app.config

/**
 * Movement of a content's view (moveType of its ini row).
 */
enum class ActionKind(val value: Int) {
    LINE(1);

    companion object {
        fun fromCode(value: Int): ActionKind? = entries.firstOrNull { it.value == value }
    }
}
