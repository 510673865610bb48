/*
 * A FunctionImp that ignores its arguments and the function name and evaluates every call to 0f.
 */
package com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.data.expression.function

import com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.data.expression.Expression

class EmptyFunctionImp : FunctionImp() {

    override fun evaluate(args: Array<Expression>, func: String): Float {
        return 0f
    }
}
