/*
 * Holds the ripple wallpaper's tuning values and the source of its background image;
 * RippleICDataBean reads the float fields and passes them to the ripple algorithm. updateData
 * refreshes every float from a ParamsBean's VariableManager, keeping a value only when it parses
 * and falls inside that field's range. getBgBitmap turns bgResId or bgResPath into a Bitmap.
 */
package com.heytap.colorfulengine.wallpaper.rendertype.ripplewallpaper

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.text.TextUtils
import app.common.LogUtils
import app.variable.VariableManager
import strings.jsonToFloatObj
import java.io.File

/**
 * The constructor defaults match the defaults in updateData. With no VariableManager, updateData
 * resets every float to these values and leaves the background fields alone.
 */
data class RippleParamsBean(
    var forbidUse: Boolean = false,
    var isScriptParams: Boolean = false,
    var bgResPath: String? = null,
    var bgResId: Int = 0,
    var rippleBuffWidth: Float = 200.0f,
    var rippleBuffHeight: Float = 400.0f,
    var amplitude: Float = 0.5f,
    var waterSurfaceHeight: Float = 0.06f,
    var refractiveIndex: Float = 0.7501876f,
    var rippleSpeed: Float = 90.0f,
    var degradeFactor: Float = 0.96f,
    var rippleDuration: Float = 0.5f,
    var fadeDuration: Float = 0.8f,
    var fadeFactor: Float = 0.9f
) {
    companion object {
        const val TAG = "RippleParamsBean"
    }

    fun updateData(paramsBean: ParamsBean) {
        val scriptBean = paramsBean.variableManager
        isScriptParams = scriptBean != null
        // When "bg_res" is absent, bgResPath keeps its earlier value. Example: dir "/data/w" and
        // "bg.png" give "/data/w/bg.png".
        scriptBean?.getValue("bg_res")?.let { resName ->
            LogUtils.debug(TAG, "updateData: " +
                    "getValue(BG_RES) = $resName")
            // Bg res path
            bgResPath = paramsBean.dir + File.separatorChar + resName
        }
        // RippleBuffWidth
        rippleBuffWidth = getFloatValue(scriptBean, "ripple_buff_width",
            200.0f,
            1.0f,
            512.0f
        )
        // RippleBuffHeight
        rippleBuffHeight = getFloatValue(scriptBean, "ripple_buff_height",
            400.0f,
            1.0f,
            1024.0f
        )
        // Amplitude
        amplitude = getFloatValue(scriptBean, "amplitude",
            0.5f,
            0.0f,
            3.0f
        )
        // WaterSurfaceHeight
        waterSurfaceHeight = getFloatValue(scriptBean, "water_surface_height",
            0.06f,
            0.0f,
            3.0f
        )
        // RefractiveIndex
        refractiveIndex = getFloatValue(scriptBean, "refractive_index",
            0.7501876f,
            0.0f,
            3.0f
        )
        // RippleSpeed
        rippleSpeed = getFloatValue(scriptBean, "ripple_speed",
            90.0f,
            0.0f,
            512.0f
        )
        // DegradeFactor
        degradeFactor = getFloatValue(scriptBean, "degrade_factor",
            0.96f,
            0.0f,
            1.0f
        )
        // RippleDuration
        rippleDuration = getFloatValue(scriptBean, "ripple_duration",
            0.5f,
            0.0f,
            10.0f
        )
        // FadeDuration
        fadeDuration = getFloatValue(scriptBean, "fade_duration",
            0.8f,
            0.0f,
            4.0f
        )
        // FadeFactor
        fadeFactor = getFloatValue(scriptBean, "fade_factor",
            0.9f,
            0.0f,
            1.0f
        )
        // toString leaves out forbidUse, bgResPath and bgResId, so this log does not show the
        // background source.
        LogUtils.debug(TAG, "updateData: $this")
    }

    /**
     * Out-of-range values fall back to the default; they are not clamped. For example, "5" for
     * amplitude (range 0.0..3.0) returns 0.5. A missing manager, a missing key, or a value that
     * jsonToFloatObj turns into null also returns defaultVal. Both range ends are allowed.
     */
    private fun getFloatValue(scriptBean: VariableManager?, scriptValueName: String, defaultVal: Float, min: Float, max: Float): Float {
        var value = defaultVal
        scriptBean?.let {
            it.getValue(scriptValueName)?.let { valueStr ->
                valueStr.jsonToFloatObj()?.let { valueFloat ->
                    if (valueFloat in min..max) {
                        value = valueFloat
                    }
                }
            }
        }
        return value
    }

    fun getBgBitmap(context: Context): Bitmap? {
        // forbidUse stops both image sources, even when a valid id or path is set.
        if (forbidUse) {
            return null
        }
        return when {
            // The resource id is checked first, so a non-zero bgResId wins even when bgResPath
            // points to an existing file.
            isBgResIdValid() -> {
                val options = BitmapFactory.Options()
                // With inScaled set to false, the image is decoded at its stored pixel size and
                // not scaled for screen density.
                options.inScaled = false
                BitmapFactory.decodeResource(context.resources, bgResId, options)
            }
            isBgResPathValid() -> {
                // decodeFile returns null when the file cannot be decoded, so callers must handle
                // null here as well.
                BitmapFactory.decodeFile(bgResPath)
            }
            else -> null
        }
    }

    fun isBgResIdValid() = bgResId != 0

    /**
     * Only existence is checked, so a file that exists but is not an image passes and then decodes
     * to null.
     */
    fun isBgResPathValid() = !TextUtils.isEmpty(bgResPath) && File(bgResPath).exists()

    override fun toString(): String {
        return "RippleParamsBean[" +
                "isScriptParams=" + isScriptParams + "," +
                "rippleBuffWidth=" + rippleBuffWidth + "," +
                "rippleBuffHeight=" + rippleBuffHeight + "," +
                "amplitude=" + amplitude + "," +
                "waterSurfaceHeight=" + waterSurfaceHeight + "," +
                "refractiveIndex=" + refractiveIndex + "," +
                "rippleSpeed=" + rippleSpeed + "," +
                "degradeFactor=" + degradeFactor + "," +
                "rippleDuration=" + rippleDuration + "," +
                "fadeDuration=" + fadeDuration + "," +
                "fadeFactor=" + fadeFactor + "]"
    }
}
