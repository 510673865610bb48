/*
 * Sends the playCutScene action to its targets when started and hands its cut scene table to
 * Lottie elements. It keeps no timing, never asks for updates, and its other lifecycle calls only
 * log.
 */
package com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.animator

import com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.element.BaseElement
import com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.element.LottieElement

import app.common.LogUtils

class CutSceneAnimation : BaseAnimation() {
    companion object {
        private const val TAG = "CutSceneAnimation"
    }

    /**
     * The same map is handed to each Lottie element by setUpCutScenes.
     */
    var cutScenes = hashMapOf<String, LottieElement.CutScene>()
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
            it.onScrollChange("playCutScene")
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

    /**
     * Only values that are LottieElement receive the table. The keys of animationTargets are not
     * used, and other elements are skipped.
     */
    fun setUpCutScenes(animationTargets: HashMap<String, BaseElement>) {
        animationTargets.values.forEach {
            if (it is LottieElement) it.setUpCutScenes(cutScenes)
        }
    }

}
