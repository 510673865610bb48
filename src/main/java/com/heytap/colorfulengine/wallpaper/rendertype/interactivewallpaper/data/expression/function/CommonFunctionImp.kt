/*
 * Evaluates standard math functions by name on argument values, converting Float to Double for the
 * trigonometric, hyperbolic, root and rounding calls and back again. max and min read two
 * arguments, rand reads none, and each other function reads only the first; too few arguments
 * raise an index exception.
 */
package com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.data.expression.function

import com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.data.expression.Expression

import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.asin
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.cosh
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.round
import kotlin.math.sin
import kotlin.math.sinh
import kotlin.math.sqrt
import kotlin.math.tan
import kotlin.random.Random

class CommonFunctionImp : FunctionImp() {

    override fun evaluate(args: Array<Expression>, func: String): Float {
        // An unlisted name yields 0f rather than an error. round sends halves to the even
        // neighbour, so 2.5 gives 2 and 3.5 gives 4; rand returns a value in [0, 1).
        return when (func) {
            "max" -> max(args[0].value, args[1].value)
            "min" -> min(args[0].value, args[1].value)
            "sin" -> sin(args[0].value.toDouble()).toFloat()
            "cos" -> cos(args[0].value.toDouble()).toFloat()
            "tan" -> tan(args[0].value.toDouble()).toFloat()
            "asin" -> asin(args[0].value.toDouble()).toFloat()
            "acos" -> acos(args[0].value.toDouble()).toFloat()
            "atan" -> atan(args[0].value.toDouble()).toFloat()
            "sqrt" -> sqrt(args[0].value.toDouble()).toFloat()
            "sinh" -> sinh(args[0].value.toDouble()).toFloat()
            "cosh" -> cosh(args[0].value.toDouble()).toFloat()
            "floor" -> floor(args[0].value.toDouble()).toFloat()
            "round" -> round(args[0].value.toDouble()).toFloat()
            "abs" -> abs(args[0].value)
            "rand" -> Random.nextFloat()
            else -> 0f
        }
    }

    companion object {
        /**
         * Matches exactly and case-sensitively against the list, so callers pass a lowercase name.
         */
        fun supportCommonFunction(func: String): Boolean {
            val CommandFunction = "sin,cos,tan,asin,acos,atan,sinh,cosh,sqrt,abs,min,max,round,floor,rand"
            return CommandFunction.split(",").contains(func)
        }
    }
}
