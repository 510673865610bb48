/*
 * Moves targets in a straight line between a start point and an end point, each coordinate given
 * as an expression. The points are read once when a pass begins, and each frame sends the
 * interpolated position to every target.
 */
package com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.animator

import com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.data.expression.ConstExpression
import com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.data.expression.Expression

class PositionAnimation : FrameAnimation() {
    private val TAG = "PositionAnimation"

    private var startFrameX = 0f
    private var startFrameY = 0f
    private var startFrameZ = 0f
    private var offsetX = 0f
    private var offsetY = 0f
    private var offsetZ = 0f
    private var startX : Expression = ConstExpression(0f)
    private var startY : Expression = ConstExpression(0f)
    private var startZ : Expression = ConstExpression(0f)
    private var endX : Expression = ConstExpression(0f)
    private var endY : Expression = ConstExpression(0f)
    private var endZ : Expression = ConstExpression(0f)

    override fun onFrameUpdate(progress : Float) {
        // Every target must implement ITranslateCallback, or the cast throws. Example: start (0,
        // 10, 0), end (100, 10, 0) and progress 0.25 give (25, 10, 0).
        targets.forEach {
            (it as ITranslateCallback).onTranslateUpdate(
                startFrameX + offsetX * progress,
                startFrameY + offsetY * progress,
                startFrameZ + offsetZ * progress
            )
        }
    }

    /**
     * This runs on the first frame of each pass, so later changes to the expressions take effect
     * only on the next pass.
     */
    override fun resetFrameOffset() {
        startFrameX = startX.value
        startFrameY = startY.value
        startFrameZ = startZ.value
        offsetX = endX.value - startX.value
        offsetY = endY.value - startY.value
        offsetZ = endZ.value - startZ.value
    }

    /**
     * Needs at least three expressions, in x, y, z order.
     */
    override fun setStartFrame(parameters : Array<out Expression>) {
        startX = parameters[0]
        startY = parameters[1]
        startZ = parameters[2]
    }

    override fun setEndFrame(parameters: Array<out Expression>) {
        endX = parameters[0]
        endY = parameters[1]
        endZ = parameters[2]
    }

    interface ITranslateCallback: IAnimationCallback {
        fun onTranslateUpdate(x : Float, y : Float, z : Float)
    }

}
