/*
 * Holds one parameter's current value, starting at its default; updateValue stores a changed value
 * through setValue, then reports it under the parameter's name to the updater.
 */
package animation2

abstract class AnimatedProperty<T>(val param: AnimationParam<T>, private val updater: ValueUpdater) : AnimatedValue<T> {

    final override var value: T = param.defaultValue
        private set

    private var startCallback: (() -> Unit)? = null
    private var endCallback: (() -> Unit)? = null

    override fun setEndCallback(cb: () -> Unit) {
        endCallback = cb
    }

    override fun setStartCallback(cb: () -> Unit) {
        startCallback = cb
    }

    open fun updateValue(value: T) {
        // Equal values return early, so the updater hears only actual changes.
        if (this.value != value) {
            setValue(value)
            updater.notifyValue(param.name, value as Any)
        }
    }

    open fun setValue(value: T) {
        this.value = value
    }
}
