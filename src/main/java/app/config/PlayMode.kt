package app.config

/**
 * How long a content plays (first number of its play parameter).
 */
enum class PlayMode(val value: Int) {
    NONE(0),
    PLAYNUM(1),
    TIME(2),
    MOVEEND(3);

    companion object {
        fun fromCode(value: Int): PlayMode = entries.firstOrNull { it.value == value } ?: NONE
    }
}
