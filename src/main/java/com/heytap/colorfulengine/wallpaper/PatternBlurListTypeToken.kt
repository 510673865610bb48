/*
 * Captures the generic type List<PatternArgs.Blur> so Gson can deserialize it.
 */
package com.heytap.colorfulengine.wallpaper

import com.google.gson.reflect.TypeToken
import com.oplus.uiphy.effect.patternglass.PatternArgs

class PatternBlurListTypeToken : TypeToken<List<PatternArgs.Blur>>()
