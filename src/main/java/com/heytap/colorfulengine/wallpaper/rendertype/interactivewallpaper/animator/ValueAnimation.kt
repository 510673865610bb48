/*
 * Interpolates one number between start and end expressions and passes it to every target on each
 * frame. The ends are read when a pass begins.
 */
package com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.animator

import com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.data.expression.ConstExpression
import com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.data.expression.Expression

/**
 *  @description : 用于处理数值插值的动画
 *
 */

class ValueAnimation : FrameAnimation() {
    private val TAG = "ValueAnimation"

    //私有属性，实例不共享
    private var start = 0f
    private var diff = 0f
    private var startFrame : Expression = ConstExpression(0f)
    private var endFrame : Expression = ConstExpression(0f)

    /**
     * Every target must implement IValueCallback. Example: start 10, end 20 and progress 0.3 give
     * 13.
     */
    override fun onFrameUpdate(progress : Float) {
        targets.forEach {
            (it as IValueCallback).onValueChanged(start + diff * progress)
        }
    }

    override fun resetFrameOffset() {
        start = startFrame.value
        diff = endFrame.value - start
    }

    /**
     * Only the first expression is used, and the array must not be empty.
     */
    override fun setStartFrame(parameters : Array<out Expression>) {
        startFrame = parameters[0]
    }

    override fun setEndFrame(parameters : Array<out Expression>) {
        endFrame = parameters[0]
    }

    interface IValueCallback: IAnimationCallback {
        fun onValueChanged(value : Float)
    }
}
