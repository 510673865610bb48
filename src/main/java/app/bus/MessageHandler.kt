package app.bus

/**
 * Receives the messages of one type routed through MessageBus.handlers.
 */
abstract class MessageHandler<T> {
    abstract fun handle(message: T)
}
