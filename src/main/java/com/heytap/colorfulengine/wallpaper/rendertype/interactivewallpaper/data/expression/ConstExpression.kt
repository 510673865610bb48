package com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.data.expression

/**
 * An expression whose value is fixed when it is built: a number, PI, or an operation or function
 * whose operands are all constants.
 */
class ConstExpression(value: Float) : Expression() {
    private val constant: Float = value

    override fun getValue(): Float {
        return constant
    }
}
