package app.config

/**
 * Charge phase a scene content belongs to (IniSceneContent.chargeStatus); NONE shows in every phase.
 */
enum class ChargeStatus(val value: Int) {
    NONE(0),
    START(1),
    LOOP(2),
    END(3);

    companion object {
        fun fromValue(value: Int): ChargeStatus = entries.firstOrNull { it.value == value } ?: NONE
    }
}
