/*
 * Colour helpers for the picker. Two of them convert packed ARGB ints to hex or HSL. The other two
 * build oval ShapeDrawables filled by a vertical LinearGradient: one blends two given colours, and
 * the other lightens one base colour in steps.
 */
package app.colorpicker

import android.graphics.LinearGradient
import android.graphics.Shader
import android.graphics.drawable.Drawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.OvalShape
import androidx.core.graphics.ColorUtils

/**
 * 转换为16进制字符串
 */
fun Int.toHexString(): String {
    // %08X prints all four ARGB bytes as upper-case hex with leading zeros, so 0xFF00FF00 gives
    // #FF00FF00.
    return "#${String.format("%08X", this)}"
}

/**
 * 转换为HSL颜色空间
 * @return [h, s, l]的浮点数组
 */
fun Int.toHsl(): FloatArray {
    val hsl = FloatArray(3)
    ColorUtils.colorToHSL(this, hsl)
    return hsl
}

fun createOvalGradientDrawable(startColor: Int, endColor: Int, size: Int): Drawable {
    val gradient = LinearGradient(
        0f, 0f, 0f, size.toFloat(),
        startColor, endColor,
        Shader.TileMode.CLAMP
    )

    val drawable = ShapeDrawable(OvalShape())
    drawable.paint.shader = gradient

    drawable.intrinsicWidth = size
    drawable.intrinsicHeight = size
    return drawable
}

fun createShadedOvalDrawable(baseColor: Int, size: Int): Drawable {
    val colors = IntArray(3)
    colors[0] = baseColor // Start with original color

    // Lighter shades at 50% and 100%
    val hsl = baseColor.toHsl()
    // Each step adds 0.10 to lightness, so a base lightness of 0.5 gives stops at 0.5, 0.6 and
    // 0.7.
    hsl[2] = hsl[2] + 0.10f
    colors[1] = ColorUtils.HSLToColor(hsl)
    hsl[2] = hsl[2] + 0.10f
    colors[2] = ColorUtils.HSLToColor(hsl)

    val positions = floatArrayOf(
        0.0f,
        0.5f,
        1.0f
    )

    // With size 70 the oval's bottom sits at 70/90 ≈ 0.78 of the gradient, so the last stop is
    // never fully reached inside the shape.
    val gradient = LinearGradient(
        0f, 0f, 0f, size + 20f, // Gradient extends 20px beyond the drawable
        colors, positions,
        Shader.TileMode.CLAMP
    )

    val drawable = ShapeDrawable(OvalShape())
    drawable.paint.shader = gradient
    drawable.paint.isDither = true // Smoother color transitions
    drawable.intrinsicWidth = size
    drawable.intrinsicHeight = size
    return drawable
}
