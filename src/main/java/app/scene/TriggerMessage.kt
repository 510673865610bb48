package app.scene

import app.common.EventType
import app.common.PhoneEventType

/**
 * Minimal message envelope for trigger evaluation.
 */
class TriggerMessage(val type: EventType) {
    var param1: Int = 0
    var param2: Int = 0
    var sceneEndId: Int = 0

    /**
     * Must be set for PHONEEVENT messages. Reading it unset throws.
     */
    lateinit var phoneEventType: PhoneEventType
}
