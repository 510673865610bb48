/*
 * Keeps the shared clock, timing settings, state and target list for animations that move forward
 * when given a timestamp instead of blocking. Subclasses implement the lifecycle calls and drive
 * the registered targets.
 */
package com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.animator

import android.view.animation.Interpolator
import android.view.animation.LinearInterpolator

import com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.method.MethodTarget

import kotlin.math.max

/**
 *  @description :  非阻塞的实时的动画帧状态维护类
 *
 */

abstract class BaseAnimation : MethodTarget {
    abstract fun updateTime(currentTime : Long)
    abstract fun needUpdate() : Boolean
    abstract fun start(currentTime : Long)
    abstract fun reverse(currentTime: Long)
    abstract fun stop(currentTime : Long)
    abstract fun pause(currentTime: Long)
    abstract fun resume(currentTime : Long)

    /**
     * The values are ordered, so a check such as animationState < PAUSE means started or running.
     */
    companion object {
        const val STARTED = 0 // 动画开始状态
        const val RUNNING = 1 // 动画进行状态
        const val PAUSE = 2 // 动画暂停状态
        const val STOPPED = 3 // 动画停止状态

    }

    var currentTime : Long = 0L
    var startTime : Long = 0L
    var runningDuration = 0L
    var duration = 0L
    var delay = 0L
    var interval = 0L
    var id = ""
    var loop = false
    var reverse = false
    val targets = mutableListOf<IAnimationCallback>()
    var interpolator : Interpolator = LinearInterpolator()
    var animationState = STOPPED
    var pauseDuration = 0L
    var runningTime = 0L

    /**
     * Example: runningTime 1200 and currentTime 1000 give 200, and any later time gives 0. A
     * paused or stopped animation gives Long.MAX_VALUE.
     */
    fun delayTime(currentTime : Long) = if (animationState < PAUSE)
        max(0L, runningTime - currentTime) else Long.MAX_VALUE

    fun addTarget(target : IAnimationCallback) {
        targets.add(target)
    }
}
