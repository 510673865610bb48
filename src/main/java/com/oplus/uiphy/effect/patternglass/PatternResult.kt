/*
 * Bundles the pattern type and args with an optional output bitmap, null by default.
 */
package com.oplus.uiphy.effect.patternglass

import android.graphics.Bitmap

data class PatternResult(
    val type: PatternType,
    val args: List<PatternArgs>,
    val payload: Bitmap? = null,
)
