package app.event

/**
 * Listener of an EventBus key.
 */
fun interface Callback {
    fun onCallback(param: CallbackParam)
}
