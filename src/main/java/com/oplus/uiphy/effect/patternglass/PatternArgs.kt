/*
 * Defines the argument groups a pattern-glass task accepts. Each nested data class implements the
 * sealed PatternArgs, so a caller can pass any mix of them in one list, and each takes its
 * defaults from the private constants in the outer companion. The constructors are internal, so
 * code outside the module cannot call them and must start from the public companion instances.
 * Absence is expressed in two ways: Pattern.None and Blur.None are null, while Glass.None and
 * Light.None are real instances holding neutral values.
 */
package com.oplus.uiphy.effect.patternglass

import android.graphics.Bitmap

sealed interface PatternArgs {

    data class Pattern internal constructor(
        val normalMap: Bitmap,
        val normalDensity: Float = DEFAULT_PATTERN_NORMAL_DENSITY,
        val normalWrapXMode: WrapMode = WrapMode.Repeat,
        val normalWrapYMode: WrapMode = WrapMode.Repeat,
    ) : PatternArgs {

        companion object {
            /**
             * Typed Pattern? and set to null, because a Pattern cannot exist without a normalMap
             * bitmap and so has no neutral instance.
             */
            val None: Pattern? = null
        }

    }

    data class Glass internal constructor(
        val color: Int = DEFAULT_GLASS_COLOR,
        val thickness: Float = DEFAULT_GLASS_THICKNESS,
        val refractivity: Float = DEFAULT_GLASS_REFRACTIVITY,
        val specular: Float = DEFAULT_GLASS_SPECULAR,
    ) : PatternArgs {

        companion object {
            /**
             * Every field is at its default: color 0x00000000, thickness 1.0, and refractivity and
             * specular 0.0.
             */
            val None: Glass = Glass()
        }

    }

    data class Light internal constructor(
        val color: Int = DEFAULT_LIGHT_COLOR,
        val strength: Float = DEFAULT_LIGHT_STRENGTH,
        val horizontalRadians: Float = DEFAULT_LIGHT_HORIZONTAL_RADIANS,
    ) : PatternArgs {

        companion object {
            /**
             * Only strength is set, to 0.0. DEFAULT_LIGHT_STRENGTH is also 0.0, so under
             * data-class equality this instance equals Light().
             */
            val None: Light = Light(
                strength = 0.0f,
            )
        }

    }

    data class Blur internal constructor(
        val step: Int = DEFAULT_BLUR_STEP,
        val radius: Int = DEFAULT_BLUR_RADIUS,
    ) : PatternArgs {

        /**
         * Both values must be positive. The defaults (step 3, radius 70) pass, while BuildIn,
         * whose step and radius are both USING_BUILD_IN (-1), returns false.
         */
        internal fun isValid(): Boolean {
            return step > 0 && radius > 0
        }

        companion object {
            val BuildIn: Blur = Blur(step = USING_BUILD_IN, radius = USING_BUILD_IN)
            internal val None: Blur? = null // means not using blur.
        }

    }

    data class LayoutSize internal constructor(
        val layoutWidth: Int = DEFAULT_LAYOUT_WIDTH,
        val layoutHeight: Int = DEFAULT_LAYOUT_HEIGHT,
    ) : PatternArgs {

        companion object {
            val Default: LayoutSize = LayoutSize()
        }

    }

    /** How to process normal map if it not satisfy the mesh. [Repeat], [Stretch] or [CropOrStretch] the normal map. */
    enum class WrapMode {
        Repeat, Stretch, CropOrStretch,
    }

    companion object {

        private const val DEFAULT_PATTERN_NORMAL_DENSITY: Float = 1.0f
        private const val DEFAULT_GLASS_COLOR: Int = 0x00000000
        private const val DEFAULT_GLASS_THICKNESS: Float = 1.0f
        private const val DEFAULT_GLASS_REFRACTIVITY: Float = 0.0f
        private const val DEFAULT_GLASS_SPECULAR: Float = 0.0f
        /**
         * The literal 0xffffffff is larger than Int.MAX_VALUE, so it is a Long, and toInt() keeps
         * its 32 bits as the Int -1.
         */
        private const val DEFAULT_LIGHT_COLOR: Int = 0xffffffff.toInt()
        private const val DEFAULT_LIGHT_STRENGTH: Float = 0.0f
        private const val DEFAULT_LIGHT_HORIZONTAL_RADIANS: Float = 0.0f
        private const val DEFAULT_BLUR_STEP: Int = 3
        private const val DEFAULT_BLUR_RADIUS: Int = 70
        private const val DEFAULT_LAYOUT_WIDTH: Int = 360
        private const val DEFAULT_LAYOUT_HEIGHT: Int = 800
        private const val USING_BUILD_IN: Int = -1

    }

}
