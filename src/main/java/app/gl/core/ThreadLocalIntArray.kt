/*
 * Gives each thread one reusable single-element IntArray for GL calls that pass a name through an
 * array, so no array is allocated per call.
 */
package app.gl.core

internal object ThreadLocalIntArray : ThreadLocal<IntArray>() {
    private fun fillAndGet(initParam: Int): IntArray {
        return get()?.also {
            it[0] = initParam
        } ?: IntArray(1) { initParam }.also {
            set(it)
        }
    }
    fun acquire(initParam: Int): IntArray {
        return fillAndGet(initParam)
    }

    fun withIntArray(initParam: Int = 0, action: (IntArray) -> Unit): Int {
        val array = fillAndGet(initParam)
        action(array)
        // Returns the element after the action, so a call that writes into the array, such as a
        // generate call, yields the new value.
        return array[0]
    }
}
