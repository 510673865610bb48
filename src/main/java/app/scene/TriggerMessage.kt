package app.scene

import app.config.EventType
import app.config.PhoneEventType

/**
 * Minimal message envelope for trigger evaluation.
 */
class TriggerMessage(val type: EventType) {
    var param1: Int = 0
    var param2: Int = 0
    var sceneEndId: Int = 0

    /**
     * Set for PHONEEVENT messages; NONE on the others.
     */
    var phoneEventType: PhoneEventType = PhoneEventType.NONE
}
