/*
 * Turns a named action into lifecycle callbacks on every target. start() reads action and calls
 * the matching target method. stop() calls onAnimationEnd only when action is STOP. action
 * defaults to START and must be set before start or stop runs.
 */
package com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.animator

import app.common.LogUtils

class ActionAnimation : BaseAnimation() {
    /**
     * Selects which callback start() and stop() fire; a string matching no constant fires nothing.
     */
    var action: String = START
    companion object {
        const val START = "start"
        const val LOOP = "loop"
        const val RE_PLAY = "rePlay"
        const val RESET = "reset"
        const val PAUSE = "pause"
        const val STOP = "stop"
        private const val TAG = "ActionAnimation"
    }
    /**
     * Always false; the other lifecycle calls besides start and stop only log.
     */
    override fun needUpdate(): Boolean {
        return false
    }

    override fun pause(dt: Long) {
        LogUtils.debug(TAG,"pause: ")
    }

    override fun reverse(dt: Long) {
        LogUtils.debug(TAG,"reverse: ")
    }

    override fun resume(dt: Long) {
        LogUtils.debug(TAG, "resume: ")
    }

    override fun start(dt: Long) {

        LogUtils.verbose(TAG,"start: Action = $action")
        when(action)
        {
            START->{
                targets.forEach {
                    it.onAnimationStart()
                }
            }
            RE_PLAY->{
                targets.forEach {
                    it.onAnimationRepeat()
                }
            }
            // STOP fires nothing here; its onAnimationEnd comes from stop() instead.
            STOP->{

            }
            PAUSE->{
                targets.forEach {
                    it.onAnimationPause()
                }
            }
            RESET->{
                targets.forEach {
                    it.onAnimationReset()
                }

            }
            // LOOP reuses the start callback with true, where START calls it with no argument.
            LOOP->{
                targets.forEach {
                    it.onAnimationStart(true)
                }

            }
            else->{

            }
        }
    }

    override fun stop(dt: Long) {
        LogUtils.debug(TAG, "stop: ")
        // Any other action makes stop() a pure log call.
        if(action== STOP){
            targets.forEach {
                it.onAnimationEnd()
            }
        }
    }

    override fun updateTime(dt: Long) {
        LogUtils.debug(TAG, "updateTime: ")
    }
}
