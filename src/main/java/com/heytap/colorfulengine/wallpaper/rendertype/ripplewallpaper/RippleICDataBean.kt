/*
 * Copies the ten ripple float settings from the attached RippleParamsBean onto the inherited
 * icAlgo handle, one RenneRixApi.setAlgoParamf call per KelvinWakeParams key, then runs the
 * algorithm with executeAlgo.
 */
package com.heytap.colorfulengine.wallpaper.rendertype.ripplewallpaper

import android.content.Context
import app.compute.KelvinWakeParams
import com.heytap.colorfulengine.wallpaper.rennerix.ICDataBean
import com.rennerix.RenneRixApi

/**
 * rippleParamsBean is a var, so it can be replaced; each setAlgoParams call reads whichever bean
 * is attached at that moment.
 */
class RippleICDataBean(context: Context, var rippleParamsBean: RippleParamsBean) :
    ICDataBean(context, "kelvin_wake") {
    companion object {
        const val TAG = "RippleICDataBean"
    }

    override fun setAlgoParams() {
        rippleParamsBean.apply {
            RenneRixApi.setAlgoParamf(icAlgo, KelvinWakeParams.RIPPLE_BUFF_WIDTH, rippleBuffWidth)
            RenneRixApi.setAlgoParamf(icAlgo, KelvinWakeParams.RIPPLE_BUFF_HEIGHT, rippleBuffHeight)
            RenneRixApi.setAlgoParamf(icAlgo, KelvinWakeParams.AMPLITUDE, amplitude)
            RenneRixApi.setAlgoParamf(icAlgo, KelvinWakeParams.WATER_SURFACE_HEIGHT, waterSurfaceHeight)
            RenneRixApi.setAlgoParamf(icAlgo, KelvinWakeParams.REFRACTIVE_INDEX, refractiveIndex)
            RenneRixApi.setAlgoParamf(icAlgo, KelvinWakeParams.RIPPLE_SPEED, rippleSpeed)
            RenneRixApi.setAlgoParamf(icAlgo, KelvinWakeParams.DEGRADE_FACTOR, degradeFactor)
            RenneRixApi.setAlgoParamf(icAlgo, KelvinWakeParams.RIPPLE_DURATION, rippleDuration)
            RenneRixApi.setAlgoParamf(icAlgo, KelvinWakeParams.FADE_DURATION, fadeDuration)
            RenneRixApi.setAlgoParamf(icAlgo, KelvinWakeParams.FADE_FACTOR, fadeFactor)
        }
        // Runs only after all ten values are set, so the run sees the full parameter set.
        RenneRixApi.executeAlgo(icAlgo)
    }
}
