/*
 * Maps frame progress to an alpha value and passes it to every target, each of which must
 * implement IAlphaCallback.
 */
package com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.animator

import com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.data.expression.ConstExpression
import com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.data.expression.Expression

class AlphaAnimation : FrameAnimation() {

    private val TAG = "AlphaAnimation"
    interface IAlphaCallback : IAnimationCallback {
        fun onAlphaChanged(
            value: Float)
    }

    private var startFrame: Expression = ConstExpression(0.0f)
    private var endFrame: Expression = ConstExpression(0.0f)
    private var start = 0.0f
    private var diff = 0.0f

    /**
     * Linear interpolation: start 0.2 and end 1.0 give diff 0.8, so cur 0.5 yields 0.6.
     */
    override fun onFrameUpdate(cur: Float) {
        targets.forEach {
            (it as IAlphaCallback).onAlphaChanged(start + cur * diff)
        }
    }

    /**
     * Until this runs, onFrameUpdate keeps the previous start and diff even after new frames are
     * set.
     */
    override fun resetFrameOffset() {
        start = startFrame.value
        diff = endFrame.value - start
    }


    /**
     * Only the first parameter is read; an empty array throws.
     */
    override fun setEndFrame(parameters: Array<out Expression>) {
        endFrame = parameters[0]
    }

    override fun setStartFrame(parameters: Array<out Expression>) {
        startFrame = parameters[0]
    }
}
