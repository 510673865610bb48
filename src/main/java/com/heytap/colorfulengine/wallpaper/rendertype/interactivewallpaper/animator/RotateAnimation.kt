/*
 * Rotates targets about a fixed axis from a start angle to an end angle given as expressions. Each
 * frame sends the axis and the interpolated angle.
 */
package com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.animator

import com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.data.expression.ConstExpression
import com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.data.expression.Expression

import app.math2.Vec3

class RotateAnimation : FrameAnimation() {

    val axisCoord = Vec3()
    private var start = 0f
    private var diff = 0f
    private var startFrame : Expression = ConstExpression(0f)
    private var endFrame : Expression = ConstExpression(0f)

    /**
     * Every target must implement IRotateCallback. Example: start 0, end 90 and progress 0.5 give
     * 45.
     */
    override fun onFrameUpdate(progress : Float) {
        targets.forEach {
            (it as IRotateCallback).onRotateUpdate(axisCoord, start + diff * progress)
        }
    }

    override fun resetFrameOffset() {
        start = startFrame.value
        diff = endFrame.value - start
    }

    override fun setStartFrame(parameters : Array<out Expression>) {
        startFrame = parameters[0]
    }

    override fun setEndFrame(parameters: Array<out Expression>) {
        endFrame = parameters[0]
    }

    interface IRotateCallback: IAnimationCallback {
        fun onRotateUpdate(axis: Vec3, angle : Float)
    }

    /**
     * Sets the matching component to 1 without clearing the others. Any string other than x, y or
     * z, in any case, leaves the axis unchanged.
     */
    fun setRotateAxis(axis : String) {
        when(axis.lowercase()) {
            "x" -> {axisCoord.x = 1f}
            "y" -> {axisCoord.y = 1f}
            "z" -> {axisCoord.z = 1f}
        }
    }

}
