/*
 * Supplies a fresh AnimatorTrigger on each call, used as a lazy property initializer.
 */
package com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper

import com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.animator.AnimatorTrigger

internal object AnimatorTriggerFactory : Function0<AnimatorTrigger> {
    override fun invoke() = AnimatorTrigger()
}
