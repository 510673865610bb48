/*
 * Captures List<PatternArgs.Blur> as a runtime Type so Gson can deserialize blur-argument arrays.
 */
package com.heytap.colorfulengine.wallpaper.services

import com.google.gson.reflect.TypeToken
import com.oplus.uiphy.effect.patternglass.PatternArgs

class BlurArgsTypeToken internal constructor() : TypeToken<List<PatternArgs.Blur>>()
