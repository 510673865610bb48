/*
 * Computes a value by applying a FunctionImp to argument expressions and keeps that value current.
 * Each argument that is a VariableExpression gets this object as an observer, so a change to it
 * re-runs the function and stores the result through setValue, which in turn notifies this
 * expression's own observers. The first read evaluates lazily.
 */
package com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.data.expression

import android.text.TextUtils

import com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.data.expression.function.FunctionImp

import app.common.LogUtils

class FunctionExpression(private val arguments: Array<Expression>, private val func: String, private val funcImp: FunctionImp) :
    VariableExpression(), VariableExpression.IObserver {
    private var invalid: Boolean = true

    init {
        arguments.forEach {
            if (it is VariableExpression) {
                it.observe(this)
            }
        }
    }

    private fun getValueString(expressions: Array<Expression>): String {
        val stringBuilder: StringBuilder = StringBuilder()
        expressions.forEach {
            if (!TextUtils.isEmpty(stringBuilder)) {
                stringBuilder.append(",")
            }
            stringBuilder.append(it.value)
        }
        return stringBuilder.toString()
    }

    override fun getValue(): Float {
        if (invalid) {
            invokeFunction()
        }
        return super.getValue()
    }

    fun invokeFunction() {
        val result = funcImp.evaluate(arguments, func)
        LogUtils.debug(TAG, "invokeFunction: $func(${getValueString(arguments)}) = $result")
        setValue(result)
        invalid = false
    }

    /**
     * Always returns true, so it never vetoes the argument's change; the recomputation runs before
     * the argument's later observers are called.
     */
    override fun onValueChange(oldValue: Float, newValue: Float): Boolean {
        LogUtils.debug(TAG, "onValueChange: $oldValue -> $newValue")
        invokeFunction()
        return true
    }

    companion object {
        const val TAG = "FunctionExpression"
    }
}
