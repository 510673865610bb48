/*
 * Evaluates comparison and selection functions by name. The six comparisons compare the first two
 * argument values and return 1f when true and 0f otherwise, clamp delegates to MathUtil, and
 * ifelse picks among its arguments. An unknown name throws a ColorfulException.
 */
package com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.data.expression.function

import com.heytap.colorfulengine.ColorfulException
import com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.data.expression.Expression

import math.MathUtil

class CustomFunctionImp : FunctionImp() {
    override fun evaluate(args: Array<Expression>, func: String): Float {
        return when (func) {
            "eq" -> if (args[0].value == args[1].value) 1f else 0f
            "ne" -> if (args[0].value != args[1].value) 1f else 0f
            "ge" -> if (args[0].value >= args[1].value) 1f else 0f
            "gt" -> if (args[0].value > args[1].value) 1f else 0f
            "le" -> if (args[0].value <= args[1].value) 1f else 0f
            "lt" -> if (args[0].value < args[1].value) 1f else 0f
            "clamp" -> MathUtil.clamp(args[0].value, args[1].value, args[2].value)
            "ifelse" -> {
                // Arguments are condition/value pairs plus one fallback, so an even count cannot
                // be split. For example, ifelse(0, 10, 1, 20, 30) gives 20 and ifelse(0, 10, 0,
                // 20, 30) gives 30.
                if (args.size % 2 == 0) {
                    throw ColorfulException("function $func with Illegal arg")
                }
                // the last argument is the fallback when no condition is positive
                var result = args[args.size - 1].value
                for (index in 0 until args.size / 2) {
                    if (args[index * 2].value > 0) {
                        result = args[index * 2 + 1].value
                        break
                    }
                }
                result
            }
            else -> throw ColorfulException("exp $func not supported")
        }
    }

    companion object {
        fun supportFunction(func: String): Boolean {
            // Entries are trimmed after splitting, so the spaces in the list do not affect
            // matching.
            val CustomFunction = "eq, ne, ge, gt, le, lt, ifelse,clamp"
            return CustomFunction.split(",").map { it.trim() }.contains(func)
        }
    }
}
