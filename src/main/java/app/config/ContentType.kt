package app.config

/**
 * Kind of a scene content (first number of an IniSceneContent slot, IniLimit sub type).
 */
enum class ContentType(val value: Int) {
    NONE(0),
    IMAGE(1),
    SPINE(2),
    VIDEO(3),
    DIALOGUE(4),
    EMPTY(5);

    companion object {
        fun fromId(value: Int): ContentType = entries.firstOrNull { it.value == value } ?: NONE
    }
}
