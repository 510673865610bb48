/*
 * Callbacks an animation calls on its targets for lifecycle changes. Sub-interfaces add per-frame
 * updates, and onScrollChange receives action names from scroll and cut scene animations.
 */
package com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.animator

/**
 *  @description :  特效临时状态的回调
 *
 */

interface IAnimationCallback {
    fun onAnimationStart(reverse : Boolean = false)
    fun onAnimationStop()
    fun onAnimationPause()
    fun onAnimationResume()
    fun onAnimationRepeat()
    fun onAnimationReset()
    fun onAnimationEnd()
    fun onAnimationSet(animation: BaseAnimation)

    /**
     *  @description: 用于处理lottie相关特效
     */
    fun onScrollChange(action: String)
}
