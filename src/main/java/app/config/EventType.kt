package app.config

/**
 * Kind of a trigger (IniTrigger.type) and of the message that fires it.
 */
enum class EventType(val value: Int) {
    NONE(0),
    PHONEEVENT(1),
    WALLPAPERCONTENT(2),
    SCENEEOUT(3),
    CONTENTNUM(4),
    CONTENTTIME(5),
    RELATIVETIME(6),
    FIXEDTIME(7),
    PENDANT(8),
    APPLOOKSCENE(9);

    companion object {
        fun fromValue(value: Int): EventType = entries.firstOrNull { it.value == value } ?: NONE
    }
}
