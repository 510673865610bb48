/*
 * Holds the inputs that PatternGlassParamsTransformer.transform produces for the glass renderer.
 * Each arg group is wrapped in Lazy, so it is computed on first access. The blur and pattern args
 * may be null.
 */
package com.oplus.uiphy.effect.patternglass.render

import android.graphics.Bitmap

import com.oplus.uiphy.effect.patternglass.PatternArgs
import com.oplus.uiphy.effect.patternglass.PatternType


data class PatternGlassParams(
    val patternType: PatternType,
    val sourceImage: Bitmap,
    val glassScale: Float,
    val customArgs: List<PatternArgs>,
    val blurArgs: Lazy<PatternArgs.Blur?>,
    val lightArgs: Lazy<PatternArgs.Light>,
    val glassArgs: Lazy<PatternArgs.Glass>,
    val layoutSizeArgs: Lazy<PatternArgs.LayoutSize>,
    val patternArgs: Lazy<PatternArgs.Pattern?>
)
