package app.scene

/**
 * Asked by a TriggerHandler when its trigger fires; answers whether the trigger was used.
 */
fun interface ConditionCheck {
    fun check(triggerId: Int): Boolean
}
