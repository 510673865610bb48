/*
 * Parcelable command that writes the result of an expression into a named string or number
 * variable in the root's data store. execute2 first checks the condition expression. When a
 * positive delay is set, it returns a DelayedCommand that wraps a copy whose condition is the
 * delayCondition and whose delay is zero, so the deferred run re-checks that second condition and
 * then writes at once. writeToParcel and CommandCreator must keep the same field order, because
 * the creator reads the seven values back by position.
 */
package com.heytap.widgetengine.cmd

import android.os.Parcel
import android.os.Parcelable
import app.datastore.RenderContext
import com.heytap.widgetengine.ScreenElementRoot
import com.heytap.widgetengine.util.WeLog
import expression.Expression
import widget.fullscreen.DoubleVariable
import widget.fullscreen.StringVariable
import widget.fullscreen.VariableName

data class VariableCommand(
    val tag: String?,
    val name: String,
    val type: String,
    val expression: String,
    val condition: String,
    val delayCondition: String,
    val delay: Long
) : Parcelable, NamedWidgetCommand {
    override fun getCommandName(): String? {
        return tag
    }

    override fun execute2(context: RenderContext, root: ScreenElementRoot?, appWidgetId: Int): DelayedCommand? {
        root?.let {
            // When no condition expression is created, the command runs unconditionally; otherwise
            // the value must be strictly greater than 0, so a result of 0 or a negative result
            // skips it.
            val conditionExpression = Expression.create(condition, it)
            if (conditionExpression == null || conditionExpression.evaluate(root.dataStore) > 0) {
                // Example: delay 500 with delayCondition "x>1" returns a command to run later with
                // condition "x>1", an empty delayCondition and delay 0, so the copy cannot delay
                // again.
                if (delay > 0) {
                    return DelayedCommand(
                        delay,
                        VariableCommand(
                            tag,
                            name,
                            type,
                            expression,
                            delayCondition,
                            "",
                            0
                        )
                    )
                }
                // VariableName splits the name into a scope and a key that address the variable in
                // the data store.
                val variableName = VariableName(name)
                if (type == "string") {
                    val stringVariable = StringVariable(variableName.scope, variableName.key, root.dataStore, false)
                    // The expression must compile; a null result from Expression.create throws
                    // here.
                    var value = Expression.create(expression, it)!!.evaluateString(root.dataStore)
                    WeLog.debug("VariableCommand", "value = " + value)
                    stringVariable.setString(value)
                } else if (type == "number") {
                    val doubleVariable = DoubleVariable(variableName.scope, variableName.key, root.dataStore, false)
                    var value = Expression.create(expression, it)!!.evaluate(root.dataStore)
                    WeLog.debug("VariableCommand", "value = " + value)
                    doubleVariable.setDouble(value)
                } else {
                    // Any type other than string or number only logs a warning and writes nothing.
                    WeLog.warn("VariableCommand", "execute() ELSE: type = " + type)
                }
            }
        }
        // Null is returned after an immediate write, when there is no root and when the condition
        // fails.
        return null
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.apply {
            writeString(tag)
            writeString(name)
            writeString(type)
            writeString(expression)
            writeString(condition)
            writeString(delayCondition)
            writeLong(delay)
        }
    }

    class CommandCreator : Parcelable.Creator<VariableCommand?> {
        override fun createFromParcel(parcel: Parcel): VariableCommand {
            with(parcel) {
                // Only tag may be null; the other strings are asserted non-null, which matches the
                // non-null values writeToParcel writes for them.
                return VariableCommand(
                    readString(),
                    readString()!!,
                    readString()!!,
                    readString()!!,
                    readString()!!,
                    readString()!!,
                    readLong()
                )
            }
        }

        override fun newArray(size: Int): Array<VariableCommand?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        /**
         * JvmField exposes CREATOR as a static field, which the Android Parcelable machinery looks
         * up by name.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<VariableCommand?> = CommandCreator()
    }

}
