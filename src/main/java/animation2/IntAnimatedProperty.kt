/*
 * Int-typed property whose typed value is the stored int.
 */
package animation2

class IntAnimatedProperty(param: AnimationParam<Int>, update: ValueUpdater): AnimatedProperty<Int>(param, update) {
    override fun getTypedValue(): Int {
        return value
    }
}
