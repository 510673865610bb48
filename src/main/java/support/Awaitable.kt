package support

import java.util.concurrent.Future

/**
 * A task whose result is awaited through [Future.get] and cancelled through [Future.cancel].
 */
interface Awaitable<T> : Future<T> {

    /** How the task ended, once it has. */
    val outcome: Outcome<T>?

    /** The end of a task: its value or its failure. */
    class Outcome<T>
}
