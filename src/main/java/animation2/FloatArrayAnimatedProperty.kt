/*
 * Float-array property; getTypedValue returns a copy, shielding the stored array.
 */
package animation2

class FloatArrayAnimatedProperty(param: AnimationParam<FloatArray>, update: ValueUpdater): AnimatedProperty<FloatArray>(param, update) {


    override fun getTypedValue(): FloatArray {
        return value.copyOf()
    }
}
