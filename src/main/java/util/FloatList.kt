package util

/** A growable float array whose first [size] values are in use; [data] may be longer. */
class FloatList {
    @JvmField
    var data = FloatArray(16)

    @JvmField
    var size = 0

    fun clear() {
        size = 0
    }

    fun add(value: Float) {
        if (size == data.size) data = data.copyOf(size * 2)
        data[size++] = value
    }
}
