/*
 * Forwards a named action to every target through onScrollChange when started. It keeps no timing,
 * never asks for updates, and its other lifecycle calls only log.
 */
package com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.animator

import app.common.LogUtils

class ScrollAnimation : BaseAnimation() {
    companion object {
        private const val TAG = "ScrollAnimation"
    }
    /**
     * Passed unchanged to each target on every start. The default is playOnce.
     */
    var action = "playOnce"
    override fun updateTime(currentTime: Long) {
        LogUtils.verbose(TAG, "updateTime: ")
    }

    override fun needUpdate(): Boolean {
        LogUtils.verbose(TAG, "needUpdate: ")
        return false
    }

    override fun start(currentTime: Long) {
        LogUtils.verbose(TAG, "start: ")
        targets.forEach {
            it.onScrollChange(action)
        }
    }

    override fun reverse(currentTime : Long) {
        LogUtils.verbose(TAG, "reverse: ")
    }

    override fun stop(currentTime: Long) {
        LogUtils.verbose(TAG, "stop: ")
    }

    override fun pause(currentTime: Long) {
        LogUtils.verbose(TAG, "pause: ")
    }

    override fun resume(currentTime: Long) {
        LogUtils.verbose(TAG, "resume: ")
    }
}
