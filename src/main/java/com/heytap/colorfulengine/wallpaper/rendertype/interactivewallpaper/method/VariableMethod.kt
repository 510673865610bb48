/*
 * Assigns one evaluated value to every target variable each time it is triggered.
 */
package com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.method

import com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.data.expression.ConstExpression
import com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.data.expression.Expression
import com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.data.expression.VariableExpression
import com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.data.variable.Variable

/**
 * 描述：给所有目标变量赋值
 */
class VariableMethod(no: String, val value: Expression): BaseMethod(no, "Vars") {

    override fun trigger() {
        for(target in targets) {
            // Targets must be Variable instances; any other target makes this cast throw.
            val variable = target as Variable
            if(variable.expression is ConstExpression) {
                // A constant expression is swapped for a settable VariableExpression, so from then
                // on the variable keeps values assigned here.
                variable.expression = VariableExpression()
            }
            val expression = variable.expression as VariableExpression
            // The value is read at the moment of each trigger, so later changes to the source
            // expression are only seen on the next trigger.
            expression.setValue(value.value)
        }
    }
}
