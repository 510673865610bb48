/*
 * Triggers an animation action by name: it looks up the BaseAnimation method named by value that
 * takes a single long, then calls it on each target with one shared timestamp.
 */
package com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.method

import android.annotation.SuppressLint
import app.common.StatisticsUtils
import com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.animator.BaseAnimation

class AnimMethod(no: String, val value: String): BaseMethod(no, "Animations") {

    @SuppressLint("NewApi")
    override fun trigger() {
        // The time is read once before the loop, so every target receives the same start time.
        val timeStamp = System.currentTimeMillis()
        try {
            // getDeclaredMethod only finds methods declared directly on BaseAnimation, and each
            // target has to be a BaseAnimation for invoke to work.
            val method = BaseAnimation::class.java.getDeclaredMethod(value, Long::class.javaPrimitiveType)
            if(method == null) {
                return
            }

            for(target in targets) {
                method.invoke(target, timeStamp)
            }
        } catch (e: NoSuchMethodException) {
            // Only a missing method is caught and reported. Exceptions thrown by invoke itself
            // propagate to the caller.
            StatisticsUtils.reportCrashWithMessage("AnimMethod invoke error! method: $value", e)
        }

    }
}
