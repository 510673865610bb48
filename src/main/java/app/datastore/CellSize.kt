/*
 * Builds a size from ints, floats or "width,height" text and writes it back as that text;
 * WidgetSize is another name for the same class.
 */
package app.datastore

/** A widget's size in dp, stored as "width,height". */
data class CellSize(val width: Float, val height: Float) {
    constructor(width: Int, height: Int) : this(width.toFloat(), height.toFloat())

    /**
     * Without a comma both halves read the whole string, so "3" gives 3 x 3; text that is not a
     * number throws NumberFormatException.
     */
    constructor(serialized: String) : this(
        serialized.substringBefore(',').trim().toFloat(),
        serialized.substringAfter(',').trim().toFloat()
    )

    /**
     * Floats print with a decimal point, so CellSize(2, 1) gives "2.0,1.0", which the string
     * constructor reads back unchanged.
     */
    fun serialize(): String = "$width,$height"

    fun toSizeString(): String = serialize()
}

typealias WidgetSize = CellSize
