/*
 * Reads the variable's name and type attributes, then runs two hooks from the constructor:
 * onParseAttributes, empty here, and onParseComplete, which turns the type name into a type code.
 * Subclass overrides of these hooks run before the subclass's own properties are initialized. The
 * put methods write to ExtraData under the variable's name: strings go in as strings, and every
 * numeric kind is widened to a double.
 */
package app.widget

import app.datastore.ExtraData
import org.w3c.dom.Element
import widget.fullscreen.Variables

/**
 * A `<Variable name type/>` of a data binder: the widget variable that one value of the binder's
 * data is written to. Types: 2 string, 3 int, 4 long, 5 float, 6 double (number).
 */
open class VariableBinderBase(varNode: Element, protected val variables: Variables) {
    private val name: String = varNode.getAttribute("name")
    private val typeName: String = varNode.getAttribute("type")
    private var type: Int = 6

    init {
        onParseAttributes(varNode)
        onParseComplete()
    }

    protected open fun onParseAttributes(varNode: Element) {
    }

    protected open fun onParseComplete() {
        // Matching ignores case, so "INT" and "Integer" both give 3; any other text, including
        // "double" or an empty attribute, gives 6.
        type = when (typeName.lowercase()) {
            "string" -> 2
            "int", "integer" -> 3
            "long" -> 4
            "float" -> 5
            else -> 6
        }
    }

    fun name(): String = name

    fun typeName(): String = typeName

    fun type(): Int = type

    fun setType(type: Int) {
        this.type = type
    }

    /**
     * Only 2 (string) falls outside; a code given through setType outside 2..6 is neither.
     */
    fun isNumberType(): Boolean = type in 3..6

    fun putString(data: ExtraData, value: String?) {
        // A null value is stored as "".
        data.putString(name, value ?: "")
    }

    fun putInt(data: ExtraData, value: Int) {
        // For example, 7 is stored as 7.0.
        data.putDouble(name, value.toDouble())
    }

    fun putLong(data: ExtraData, value: Long) {
        data.putDouble(name, value.toDouble())
    }

    fun putFloat(data: ExtraData, value: Float) {
        data.putDouble(name, value.toDouble())
    }

    fun putDouble(data: ExtraData, value: Double) {
        data.putDouble(name, value)
    }
}
