package app.bus

/**
 * Receives the messages of one type that MessageBus routes to it.
 */
abstract class MessageHandler<T> {
    abstract fun handle(message: T)
}
