/*
 * Publishes elapsed time as a variable: each frame the expression receives the current frame time
 * minus the first nonzero time it was given.
 */
package com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.data.variable

import com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.data.expression.Expression
import com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.data.expression.VariableExpression

class TimeVariable : ContinueUpdateVariable() {

    override fun onCreateExpression(): Expression {
        return VariableExpression()
    }

    private var startTime = 0L

    override fun updateEveryFrame(startTime: Long) {
        // Zero means no start time has been recorded yet, so frames at 1000 and then 1016 yield
        // values 0 and then 16.
        if (this.startTime == 0L) {
            this.startTime = startTime
        }
        (expression as VariableExpression).setValue((startTime - this.startTime).toFloat())
    }
}
