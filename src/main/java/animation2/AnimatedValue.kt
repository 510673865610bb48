package animation2

/**
 * A value that an animation drives: its current value, typed, and the callbacks run when the
 * animation starts and ends.
 */
interface AnimatedValue<T> {
    val value: T

    fun setStartCallback(cb: () -> Unit)

    fun setEndCallback(cb: () -> Unit)

    fun getTypedValue(): T
}
