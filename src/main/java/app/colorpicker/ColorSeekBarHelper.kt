package app.colorpicker

import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.widget.SeekBar
import androidx.core.graphics.ColorUtils

/**
 * SeekBar 的 进度 设置功能类，设置颜色、渐变颜色
 * @param startLightness 填充部分起始颜色亮度
 * @param endLightness 填充部分结束颜色亮度
 */
class ColorSeekBarHelper (
    private val seekBar: SeekBar,
    private var startLightness: Float,
    private var endLightness: Float
) {

    companion object

    private fun setRange() {
        seekBar.min = 0
        // 进度范围 0..100
        seekBar.max = 100
    }

    /**
     * 构建一个渐变色的颜色列表
     * @param color 当前内置颜色值
     * @param hue 颜色的色相
     * @param middleLightness   中间滑块的颜色的亮度
     * @param size 颜色数组的长度
     * @param startIsLight `true`设置SeekBar开始颜色为浅色，`false`为深色
     * @param useFixedEnd `true`时结束颜色的亮度固定为0.75
     * @param middleIndex 参考seekbar居中的段数
     */
    fun buildGradientColors(
        color: Int,
        hue: Float,
        middleLightness: Float,
        size: Int,
        startIsLight: Boolean,
        useFixedEnd: Boolean,
        middleIndex: Int
    ): IntArray {
        // 1. 计算首尾的亮度值
        if (startLightness == 0F && endLightness == 0F) {
            // 需要首位不同
            startLightness = if (startIsLight) 0.85f else 0.1f
            // The defaults are only chosen while both fields are 0. They are written back to the
            // fields, so later calls reuse them.
            endLightness = if (!startIsLight) 0.85f else 0.1f
        }

        // The fixed 0.75 applies to this call only; the field keeps its value for later calls.
        var endValue = endLightness
        if (useFixedEnd) {
            endValue = 0.75f
        }

        // 2. 获取 HSL 颜色空间下的 色相、饱和度、亮度
        val hslColor = color.toHsl()
        hslColor[0] = hue  // 色相
        hslColor[2] = startLightness
        val startColor = ColorUtils.HSLToColor(hslColor)

        val endHsl = color.toHsl()
        endHsl[0] = hue
        endHsl[2] = endValue
        val endColor = ColorUtils.HSLToColor(endHsl)

        // 计算中间滑块的颜色
        val colors = IntArray(size)
        colors[0] = startColor
        // Needs size >= 2 and middleIndex < size. With middleIndex 0, colors[0] is overwritten by
        // the middle colour.
        colors[size - 1] = endColor

        // 获取当前滑块的颜色
        val originColor = hslColor.copyOf()
        originColor[2] = middleLightness
        for (i in 1 until middleIndex) {
            val hsl = hslColor.copyOf()
            // Linear from start to middle. Start 0.1, middle 0.5, middleIndex 4, i = 2 gives 0.3.
            hsl[2] = hslColor[2] + (middleLightness - hslColor[2]) * (i.toFloat() / middleIndex)
            colors[i] = ColorUtils.HSLToColor(hsl)
        }
        colors[middleIndex] = ColorUtils.HSLToColor(originColor)

        for (i in middleIndex + 1 until size - 1) {
            val hsl = hslColor.copyOf()
            // Linear from middle to end. Size 9, middleIndex 4, middle 0.5, end 0.85, i = 6 gives
            // 0.5 + 0.35 × 2/4 = 0.675.
            hsl[2] = originColor[2] + (endHsl[2] - middleLightness) * ((i - middleIndex).toFloat() / (size - 1 - middleIndex))
            colors[i] = ColorUtils.HSLToColor(hsl)
        }
        return colors
    }

    /**
     * 获取当前seekbar的颜色
     */
    fun getCurrentColor(): Int {
        // Expects layer 0 of the progress drawable to be a GradientDrawable. Any other type throws
        // ClassCastException.
        val progressDrawable = seekBar.progressDrawable as LayerDrawable
        val gradientDrawable = progressDrawable.getDrawable(0) as GradientDrawable
        var currentColor = 0
        gradientDrawable.colors?.let {
            // Scales progress to a colour index. Progress 50 of 100 over 7 colours gives index 3.
            // Returns 0 when the drawable has no colour array.
            currentColor = it[(seekBar.progress.toFloat() / seekBar.max * (it.size - 1)).toInt()]
        }
        return currentColor
    }

    /**
     * 设置seekbar的进度
     */
    fun setProgress(progress: Int) {
        seekBar.progress = progress
    }

    /**
     * 根据颜色更新seekBar的当前progress
     */
    fun updateProgressForColor(color: Int) {
        val progressDrawable = seekBar.progressDrawable as LayerDrawable
        val gradientDrawable = progressDrawable.getDrawable(0) as GradientDrawable
        val colors = gradientDrawable.colors
        val hsl = color.toHsl()
        val size = colors?.size ?: 1
        colors?.forEachIndexed { index, cl ->
            val hslC = cl.toHsl()
            // 比较两个颜色的亮度是否相同
            if ((hsl[2] * 100).toInt() == (hslC[2] * 100).toInt()) {
                // Lightness is compared after truncating to hundredths. Every match sets progress,
                // so the last matching index wins. Index 3 of 7 with max 100 gives 50.
                val progress = index * seekBar.max / (size - 1)
                setProgress(progress)
            }
        }
    }

    /**
     * 设置渐变
     * @param color 当前内置颜色值
     * @param hue 颜色的色相
     * @param middleLightness   中间滑块的颜色的亮度
     * @param size 颜色数组的长度
     * @param startIsLight `true`设置SeekBar开始颜色为浅色，`false`为深色
     * @param useFixedEnd `true`时结束颜色的亮度固定为0.75
     * @param middleIndex 参考seekbar居中的段数
     */
    fun applyGradient(
        color: Int,
        hue: Float,
        middleLightness: Float,
        size: Int,
        startIsLight: Boolean,
        useFixedEnd: Boolean,
        middleIndex: Int) {
        // The range is set first so that middleIndex can be scaled from a colour index onto
        // progress 0..100.
        setRange()

        val drawable = seekBar.progressDrawable as LayerDrawable
        val gradientDrawable = drawable.getDrawable(0) as GradientDrawable
        gradientDrawable.colors = buildGradientColors(
                color,
                hue,
                middleLightness,
                size,
                startIsLight,
                useFixedEnd,
                middleIndex
            )
        // 进度设为中间段的位置
        seekBar.progress = middleIndex * seekBar.max / (size - 1)
    }

    fun setThumbTint(color: Int) {
        val thumb = seekBar.thumb as LayerDrawable
        // Only layer 3 is tinted, so the thumb needs at least four layers.
        val drawable = thumb.getDrawable(3)
        drawable.setTint(color)
    }

    fun setThumbColor(color: Int) {
        setThumbTint(color)
    }
}
