/*
 * Holds a named, typed value used by the wallpaper's expressions, and receives animation callbacks
 * for it. The expression is built once, when the object is constructed, through the overridable
 * factory. Attaching an animator through onAnimationSet replaces a constant expression with a
 * writable one. After that, onValueChanged writes each animated value into it. All the other
 * lifecycle and scroll callbacks are empty.
 */
package com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.data.variable

import app.common.LogUtils
import com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.animator.BaseAnimation
import com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.animator.ValueAnimation
import com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.data.expression.ConstExpression
import com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.data.expression.Expression
import com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.data.expression.VariableExpression
import com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.method.MethodTarget

open class Variable : MethodTarget, ValueAnimation.IValueCallback {
    private val TAG = "Variable"

    var name = ""

    var type = "Float"

    var `const` = false

    var globalPersist = false

    protected open fun onCreateExpression(): Expression {
        return Expression()
    }

    /**
     * Set by calling the open factory during construction, so an override cannot rely on subclass
     * fields, which are not initialised yet at that point.
     */
    var expression: Expression = onCreateExpression()

    /**
     * The cast requires expression to be a VariableExpression by the time animated values arrive.
     */
    override fun onValueChanged(value: Float) {
        (expression as VariableExpression).setValue(value)
    }

    override fun onAnimationStart(isReverse: Boolean) {
    }

    override fun onAnimationSet(animation: BaseAnimation) {
        LogUtils.debug(TAG, "variable $name set animator")
        // The constant's current value becomes the starting value of the writable expression, so
        // the animation can then overwrite it.
        if (expression is ConstExpression) {
            expression = VariableExpression(expression!!.value)
        }
    }

    override fun onAnimationPause() {

    }

    override fun onAnimationResume() {

    }

    override fun onAnimationStop() {

    }

    override fun onAnimationReset() {

    }

    override fun onAnimationRepeat() {

    }

    override fun onAnimationEnd() {

    }

    override fun onScrollChange(action: String) {
    }
}
