/*
 * Float-typed property whose typed value is the stored float.
 */
package animation2

class FloatAnimatedProperty(param: AnimationParam<Float>, update: ValueUpdater): AnimatedProperty<Float>(param, update) {
    override fun getTypedValue(): Float {
        return value
    }
}
