/*
 * Moves one foreground element with a timed spring. start stamps the wall-clock start time into
 * the translate config, and each update(now) recomputes realX and realY from the elapsed time.
 * When order is true the element travels from start to end after the configured delay. When it is
 * false the element travels from end back to start with no delay. setConfig shares the other
 * object's TransFormConfig instance and leaves order unchanged.
 */
package com.heytap.colorfulengine.wallpaper.rendertype.superwallpaper

import app.math2.Easing

/**
 * 前景配置
 */
class FrontElementConfig {
    /**
     * 特殊场景
     */
    var special: String? = null

    var order: Boolean = true
    private var startTime: Long = 0 // in ms.

    /**
     * 平移变换配置
     */
    var translateConfig: TransFormConfig? = null

    fun setConfig(config: FrontElementConfig) {
        this.special = config.special
        this.translateConfig = config.translateConfig
    }

    fun start() {
        this.startTime = System.currentTimeMillis()
        translateConfig?.start(startTime)
    }

    fun update(now: Long) {
        translateConfig?.update(order, now)
    }


    /**
     * 坐标偏移
     * @param delay 动画开始后延迟的时间， ms
     * @param duration 位移时间, ms
     */
    data class TransFormConfig(
        val duration: Float,
        val delay: Float,
        val startX: Float,
        val endX: Float,
        val startY: Float,
        val endY: Float
    ) {
        private var startTime: Long = 0

        var realX: Float = 0.0f

        var realY: Float = 0.0f

        fun start(now: Long) {
            this.startTime = now
        }

        fun update(order: Boolean, now: Long) {
            val delay = if (order) this.delay else 0f
            // The delay is subtracted and the result floored at 0, so the element holds its first
            // position until the delay has passed. If start was never called, startTime is 0,
            // runTime is very large and the spring has already settled.
            val runTime = (now - startTime - delay).coerceAtLeast(0f) // running time.
            // spring(runTime / duration, frequency, damping)
            val springValue = spring(runTime.toDouble() / duration, 0.6, 0.2)
            // spring falls from 1 at run time 0 to about 0 after one duration (with frequency 0.6
            // and damping 0.2 it is about −0.0015 at runTime = duration). So delta rises from 0 to
            // about 1, with a slight overshoot.
            val delta = 1 - springValue.toFloat()
            val form = Easing.lerp(0.0f, 1.0f, delta)
            if (order) {
                realX = startX + (endX - startX) * form
                realY = startY + (endY - startY) * form
            } else {
                realX = endX + (startX - endX) * form
                realY = endY + (startY - endY) * form
            }
        }
    }
}
