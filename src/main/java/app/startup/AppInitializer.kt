/*
 * Initializes FileUtil with the context's assets and resources, then registers the effects logging
 * switch observer.
 */
package app.startup

import android.content.Context
import effects.EffectsLogger
import effects.FileUtil

object AppInitializer {
    fun initialize(context: Context) {
        FileUtil.init(context.assets, context.resources)
        EffectsLogger.registerLogSwitchObserver(context)
    }
}
