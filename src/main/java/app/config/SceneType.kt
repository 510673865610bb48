package app.config

/**
 * Kind of a render-design scene (IniScene.sceneType); Scene keeps one candidate list per kind.
 */
enum class SceneType(val value: Int) {
    NONE(0),
    BASE(1),
    OPENSCREEN(2),
    BIGACT(3),
    CHARGE(4),
    LOWPOWER(5),
    FIRSTENTER(6);

    companion object {
        fun fromValue(value: Int): SceneType = entries.firstOrNull { it.value == value } ?: NONE
    }
}
