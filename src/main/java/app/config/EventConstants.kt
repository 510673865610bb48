package app.config

/**
 * Keys of the EventPacket handed to Scene.receiveEvent that do not come from the host app.
 */
object EventConstants {
    /** payload is a TriggerMessage from the phone (receiver, screen, touch). */
    const val SYSTEM_EVENT = "system_event"
}
