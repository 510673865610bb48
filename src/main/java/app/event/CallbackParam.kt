package app.event

/**
 * One event on an EventBus: the key it is sent under and its data.
 */
class CallbackParam(val key: Int, var data: Any? = null)
