package com.oplus.uiphy.effect.patternglass

/**
 * Built-in glass patterns; the name keys the entries of uiphy/patternglass/config.json, and
 * [Customized] takes its arguments from the caller instead.
 */
enum class PatternType {
    SparseStripes, TightStripes, WaterRipples, SpiralGrain, Customized,
}
