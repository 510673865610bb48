/*
 * Scales targets between start and end factors per axis, each given as an expression. The factors
 * are read when a pass begins, and each frame sends the interpolated scale to every target.
 */
package com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.animator

import com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.data.expression.ConstExpression
import com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.data.expression.Expression

class ScaleAnimation : FrameAnimation() {

    private var startFrameX = 0f
    private var startFrameY = 0f
    private var startFrameZ = 0f
    private var offsetX = 0f
    private var offsetY = 0f
    private var offsetZ = 0f
    /**
     * The defaults are 1, so any axis left unset keeps the target's size.
     */
    private var startX : Expression = ConstExpression(1f)
    private var startY : Expression = ConstExpression(1f)
    private var startZ : Expression = ConstExpression(1f)
    private var endX : Expression = ConstExpression(1f)
    private var endY : Expression = ConstExpression(1f)
    private var endZ : Expression = ConstExpression(1f)

    override fun onFrameUpdate(progress : Float) {
        // Every target must implement IScaleCallback. Example: start 1, end 2 on x and progress
        // 0.5 give 1.5.
        targets.forEach {
            (it as IScaleCallback).onScaleUpdate(
                startFrameX + offsetX * progress,
                startFrameY + offsetY * progress,
                startFrameZ + offsetZ * progress
            )
        }
    }

    /**
     * Read on the first frame of a pass, so the factors stay fixed until the next start or repeat.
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

    interface IScaleCallback : IAnimationCallback {
        fun onScaleUpdate(x : Float, y : Float, z : Float)
    }

}
