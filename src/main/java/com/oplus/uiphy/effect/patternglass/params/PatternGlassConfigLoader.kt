/*
 * Loads an effect configuration from a JSON asset and turns it into an EffectConfig holding four
 * lists: blurs, lights, glasses and patterns. Each entry has a name and a list of props, and each
 * prop is tied to a layout width and height. load opens and reads the asset, then
 * convertToEffectConfig parses each top-level array through parseTo and the matching parse method.
 * Any exception while parsing yields an empty EffectConfig, but an exception while opening or
 * reading the asset reaches the caller. The shared Stopwatch times each stage, and the summary is
 * logged at debug level.
 */
package com.oplus.uiphy.effect.patternglass.params

import android.content.res.AssetManager
import android.graphics.Color
import android.graphics.Rect
import androidx.annotation.VisibleForTesting
import support.Logger2
import support.Stopwatch
import org.json.JSONArray
import org.json.JSONObject

/** 磨砂玻璃配置加载工具 */
internal class PatternGlassConfigLoader(private val assetManager: AssetManager) {

    /** 配置数据容器 */
    data class EffectConfig(
        /** 模糊配置项 */
        val blurs: List<Blur> = emptyList(),
        /** 光照配置项 */
        val lights: List<Light> = emptyList(),
        /** 玻璃配置项 */
        val glasses: List<Glass> = emptyList(),
        /** 纹理配置项 */
        val patterns: List<Pattern> = emptyList(),
    )

    /**
     * Orders by width first, and compares height only when the widths are equal. So (720,1440)
     * sorts before (1080,1080), and a wildcard Int.MAX_VALUE sorts after every concrete size on
     * that axis, for example (1080,2120) < (1080,MAX).
     */
    interface LayoutSize : Comparable<LayoutSize> {
        /** Layout 宽, 支持 [Int.MAX_VALUE] :通配宽 */
        val layoutWidth: Int

        /** Layout 高, 支持 [Int.MAX_VALUE] :通配高 */
        val layoutHeight: Int

        /**
         * Uses explicit comparisons rather than subtraction, so results stay correct at
         * Int.MAX_VALUE, where width minus a negative width would overflow.
         */
        override fun compareTo(other: LayoutSize): Int {
            if (this.layoutWidth < other.layoutWidth) return -1
            if (this.layoutWidth > other.layoutWidth) return +1
            if (this.layoutHeight < other.layoutHeight) return -1
            if (this.layoutHeight > other.layoutHeight) return +1
            return 0
        }
    }

    /** 模糊配置项 */
    data class Blur(val name: String, val props: List<BlurProp>)

    /**
     * One size-specific set of blur values; parseBlur fills a missing layout width or height with
     * Int.MAX_VALUE.
     */
    data class BlurProp(
        /** Layout 宽, 支持 [Int.MAX_VALUE] :通配宽 */
        override val layoutWidth: Int,
        /** Layout 高, 支持 [Int.MAX_VALUE] :通配高 */
        override val layoutHeight: Int,
        /** 模糊步长 */
        val step: Int,
        /** 模糊半径 */
        val radius: Int,
    ) : LayoutSize

    /** 光照配置项 */
    data class Light(val name: String, val props: List<LightProp>)

    /**
     * One size-specific lighting entry; color is a packed ARGB int from Color.parseColor, so
     * "#FBE099" becomes 0xFFFBE099 with full alpha.
     */
    data class LightProp(
        /** Layout 宽, 支持 [Int.MAX_VALUE] :通配宽 */
        override val layoutWidth: Int,
        /** Layout 高, 支持 [Int.MAX_VALUE] :通配高 */
        override val layoutHeight: Int,
        /** 水平角度 */
        val horizontalAngle: Float,
        /** 光照强度 */
        val strength: Float,
        /** 光照颜色 */
        val color: Int,
    ) : LayoutSize

    /** 玻璃配置项 */
    data class Glass(val name: String, val props: List<GlassProp>)

    /**
     * One size-specific glass entry; missing layout keys become Int.MAX_VALUE, while every other
     * field must be present in the JSON.
     */
    data class GlassProp(
        /** Layout 宽, 支持 [Int.MAX_VALUE] :通配宽 */
        override val layoutWidth: Int,
        /** Layout 高, 支持 [Int.MAX_VALUE] :通配高 */
        override val layoutHeight: Int,
        /** 玻璃颜色 */
        val color: Int,
        /** 厚度 */
        val thickness: Float,
        /** 折射率 */
        val refractivity: Float,
        /** 镜面反射强度 */
        val specular: Float,
    ) : LayoutSize

    /** 纹理配置项 */
    data class Pattern(val name: String, val path: String, val props: List<PatternProp>)

    /**
     * One size-specific pattern entry; the wrap modes are stored as raw strings with no check
     * against a known set, and region comes from a four-number array.
     */
    data class PatternProp(
        /** Layout 宽, 支持 [Int.MAX_VALUE] :通配宽 */
        override val layoutWidth: Int,
        /** Layout 高, 支持 [Int.MAX_VALUE] :通配高 */
        override val layoutHeight: Int,
        /** 缩放比例 */
        val layoutScale: Float,
        /** X 轴重复策略 */
        val wrapXMode: String,
        /** Y 轴重复策略 */
        val wrapYMode: String,
        /** 扣取区域 */
        val region: Rect,
    ) : LayoutSize

    /**
     * Shared by every call to load, so concurrent loads on one instance would record laps into the
     * same Stopwatch.
     */
    private val timeLogger = Stopwatch()

    /**
     * Builds a list the size of the array and maps each element in index order; getJSONObject
     * throws if an element is not an object, and convertToEffectConfig catches that.
     */
    private fun <T> parseTo(array: JSONArray, block: (JSONObject) -> T): List<T> {
        return List(array.length()) { index -> block(array.getJSONObject(index)) }
    }

    /** 从指定路径读取特效配置 */
    fun load(configPath: String): EffectConfig {
        // Started before the asset is opened, so the first lap also counts the open time.
        timeLogger.start("[load]")
        // An IOException here, for example from a missing asset path, is not caught in this
        // method.
        val reader = assetManager.open(configPath).bufferedReader()
        timeLogger.lap("openFile($configPath)")
        // use closes the reader even if readText throws.
        val content = reader.use { it.readText() }
        timeLogger.lap("readText")
        // Never throws for bad content; malformed JSON comes back as an empty EffectConfig.
        val params = convertToEffectConfig(content)
        timeLogger.lap("convertToEffectConfig")
        // The summary is passed as a lambda, and it includes the open, read and convert laps in
        // that order.
        Logger2.debug(TAG) { timeLogger.summary() }
        return params
    }

    /**
     * All or nothing: one bad entry in any section discards all four sections. For example, a
     * light prop without "strength" makes getDouble throw, and the whole result becomes
     * EffectConfig() with four empty lists.
     */
    private fun convertToEffectConfig(content: String): EffectConfig {
        return runCatching {
                val json = JSONObject(content)

                // optJSONArray gives null when the key is absent or not an array, so only that
                // section falls back to an empty list and the others still parse.
                val blurs =
                    json.optJSONArray(PROP_BLURS)?.let { parseTo(it) { parseBlur(it) } }
                        ?: emptyList()

                val lights =
                    json.optJSONArray(PROP_LIGHTS)?.let { parseTo(it) { parseLight(it) } }
                        ?: emptyList()

                val glasses =
                    json.optJSONArray(PROP_GLASSES)?.let { parseTo(it) { parseGlass(it) } }
                        ?: emptyList()

                val patterns =
                    json.optJSONArray(PROP_PATTERNS)?.let { parseTo(it) { parsePattern(it) } }
                        ?: emptyList()

                // Each list keeps the file order; nothing is sorted or deduplicated, so two
                // entries with the same name both survive.
                EffectConfig(blurs = blurs, lights = lights, glasses = glasses, patterns = patterns)
            }
            .onFailure {
                // Logged with the throwable at info level before the empty default is returned.
                Logger2.info(TAG, it) {
                    // 解析配置文件时遇到异常
                    "[convertToEffectConfig] failed, ${it.message}"
                }
            }
            .getOrDefault(EffectConfig())
    }

    /**
     * ```
     * [
     * {
     *   "name":"surface",
     *   "props":[
     *       {
     *           "layoutWidth":1080,
     *           "layoutHeight":1080,
     *           "step":4,
     *           "radius":2
     *       },
     *       {
     *           "layoutWidth":720,
     *           "layoutHeight":1440,
     *           "step":4,
     *           "radius":2
     *       }
     *   ]
     * }
     * ]
     * ```
     */
    @VisibleForTesting
    internal fun parseBlur(obj: JSONObject): Blur {
        // name and props are required, and getString or getJSONArray throws without them; that
        // exception is caught in convertToEffectConfig.
        val name = obj.getString(PROP_NAME)
        val props =
            obj.getJSONArray(PROP_PROPS).let { propsArr ->
                List(propsArr.length()) { index ->
                    val propsObj = propsArr.getJSONObject(index)
                    // step and radius are required; a missing layoutWidth or layoutHeight becomes
                    // the Int.MAX_VALUE wildcard.
                    BlurProp(
                        layoutWidth = propsObj.optInt(PROP_LAYOUT_WIDTH, Int.MAX_VALUE),
                        layoutHeight = propsObj.optInt(PROP_LAYOUT_HEIGHT, Int.MAX_VALUE),
                        step = propsObj.getInt(PROP_BLUR_STEP),
                        radius = propsObj.getInt(PROP_BLUR_RADIUS),
                    )
                }
            }
        // Props stay in JSON order; callers that rely on LayoutSize ordering must sort them
        // themselves.
        return Blur(name = name, props = props)
    }

    /**
     * ```
     * [
     * {
     *   "name":"textLight",
     *   "props":[
     *       {
     *           "layoutWidth":1080,
     *           "layoutHeight":2120,
     *           "horizontalAngle":180.0,
     *           "strength":0.3,
     *           "color":"#FBE099"
     *       },
     *       {
     *           "layoutWidth":2076,
     *           "layoutHeight":2212,
     *           "horizontalAngle":180.0,
     *           "strength":0.5,
     *           "color":"#FBE099"
     *       }
     *   ]
     * }
     * ]
     * ```
     */
    @VisibleForTesting
    internal fun parseLight(obj: JSONObject): Light {
        // name is required; a missing key throws and empties the whole config.
        val name = obj.getString(PROP_NAME)
        val props =
            obj.getJSONArray(PROP_PROPS).let { propsArr ->
                List(propsArr.length()) { index ->
                    val propsObj = propsArr.getJSONObject(index)
                    // Every field except the two layout dimensions is required, and any missing
                    // one fails the whole load.
                    LightProp(
                        layoutWidth = propsObj.optInt(PROP_LAYOUT_WIDTH, Int.MAX_VALUE),
                        layoutHeight = propsObj.optInt(PROP_LAYOUT_HEIGHT, Int.MAX_VALUE),
                        horizontalAngle =
                            propsObj.getDouble(PROP_LIGHT_HORIZONTAL_ANGLE).toFloat(),
                        strength = propsObj.getDouble(PROP_LIGHT_STRENGTH).toFloat(),
                        color = Color.parseColor(propsObj.getString(PROP_LIGHT_COLOR)),
                    )
                }
            }
        return Light(name = name, props = props)
    }

    /**
     * ```
     * [
     * {
     *   "name":"plateCard",
     *   "props":[
     *       {
     *           "layoutWidth":1080,
     *           "layoutHeight":1080,
     *           "color":"#00C5FF",
     *           "thickness":3.0,
     *           "refractivity":0.05,
     *           "specular":0.5
     *       },
     *       {
     *           "layoutWidth":720,
     *           "layoutHeight":1440,
     *           "color":"#00C5FF",
     *           "thickness":3.0,
     *           "refractivity":0.05,
     *           "specular":0.5
     *       }
     *   ]
     * }
     * ]
     * ```
     */
    @VisibleForTesting
    internal fun parseGlass(obj: JSONObject): Glass {
        // Same required name and props rule as the other parse methods.
        val name = obj.getString(PROP_NAME)
        val props =
            obj.getJSONArray(PROP_PROPS).let { propsArr ->
                List(propsArr.length()) { index ->
                    val propsObj = propsArr.getJSONObject(index)
                    // color is parsed the same way as in lights; thickness, refractivity and
                    // specular are required doubles narrowed to Float.
                    GlassProp(
                        layoutWidth = propsObj.optInt(PROP_LAYOUT_WIDTH, Int.MAX_VALUE),
                        layoutHeight = propsObj.optInt(PROP_LAYOUT_HEIGHT, Int.MAX_VALUE),
                        color = Color.parseColor(propsObj.getString(PROP_GLASS_COLOR)),
                        thickness = propsObj.getDouble(PROP_GLASS_THICKNESS).toFloat(),
                        refractivity = propsObj.getDouble(PROP_GLASS_REFRACTIVITY).toFloat(),
                        specular = propsObj.getDouble(PROP_GLASS_SPECULAR).toFloat(),
                    )
                }
            }
        return Glass(name = name, props = props)
    }

    /**
     * ```
     * [
     * {
     *   "name":"suface",
     *   "path":"globexp.png",
     *   "props":[
     *       {
     *           "layoutWidth":1080,
     *           "layoutHeight":1080,
     *           "layoutScale":0.35,
     *           "wrapXMode":"mirror",
     *           "wrapYMode":"mirror",
     *           "region":[0, 470, 750, 470]
     *       },
     *       {
     *           "layoutWidth":720,
     *           "layoutHeight":1440,
     *           "layoutScale":0.35,
     *           "wrapXMode":"mirror",
     *           "wrapYMode":"mirror",
     *           "region":[0,940,940,940]
     *       }
     *   ]
     * },
     * {
     *   "name":"plateSfx",
     *   "path":"surface.png",
     *   "props":[
     *       {
     *           "layoutScale":0.3,
     *           "wrapXMode":"clamp",
     *           "wrapYMode":"repeat",
     *           "region":[0,0,480,234]
     *       }
     *   ]
     * }
     * ]
     * ```
     */
    @VisibleForTesting
    internal fun parsePattern(obj: JSONObject): Pattern {
        // Both name and path are required strings; path is stored as written and is not checked
        // against the assets.
        val name = obj.getString(PROP_NAME)
        val path = obj.getString(PROP_PATTERN_PATH)
        val props =
            obj.getJSONArray(PROP_PROPS).let { propsArr ->
                List(propsArr.length()) { index ->
                    val propsObj = propsArr.getJSONObject(index)
                    // layoutScale is required, but the wrap modes use optString, so a missing mode
                    // gives its default instead of an error.
                    PatternProp(
                        layoutWidth = propsObj.optInt(PROP_LAYOUT_WIDTH, Int.MAX_VALUE),
                        layoutHeight = propsObj.optInt(PROP_LAYOUT_HEIGHT, Int.MAX_VALUE),
                        layoutScale =
                            propsObj.getDouble(PROP_PATTERN_NORMAL_LAYOUT_SCALE).toFloat(),
                        wrapXMode = propsObj.optString(PROP_PATTERN_NORMAL_WRAP_X_MODE),
                        wrapYMode = propsObj.optString(PROP_PATTERN_NORMAL_WRAP_Y_MODE),
                        region =
                            propsObj.getJSONArray(PROP_PATTERN_NORMAL_REGION).let {
                                // region needs at least four entries, or getInt throws; extra
                                // entries are ignored. Rect stores the values as given, so
                                // [0,0,480,234] is 480 wide and 234 tall.
                                Rect(
                                    /* left = */ it.getInt(REGION_INDEX_0),
                                    /* top = */ it.getInt(REGION_INDEX_1),
                                    /* right = */ it.getInt(REGION_INDEX_2),
                                    /* bottom = */ it.getInt(REGION_INDEX_3),
                                )
                            },
                    )
                }
            }
        return Pattern(
            name = name,
            path = path,
            props = props,
        )
    }

    /**
     * Holds the JSON key names shared by all four parse methods; the key "color" is read by both
     * lights and glasses.
     */
    private companion object {
        /**
         * Log tag used by both the timing summary and the failure message.
         */
        @Deprecated("Replace by component name") private const val TAG = "PatternGlassParamsLoader"

        /**
         * Top-level section keys; each one is optional in the file.
         */
        @Deprecated("Replace by component config") private const val PROP_BLURS = "blurs"
        @Deprecated("Replace by component config") private const val PROP_GLASSES = "glasses"
        @Deprecated("Replace by component config") private const val PROP_LIGHTS = "lights"
        @Deprecated("Replace by component config") private const val PROP_PATTERNS = "patterns"

        /**
         * Read by every prop type, and each falls back to Int.MAX_VALUE when the key is absent.
         */
        @Deprecated("Replace by app layoutWidth") private const val PROP_LAYOUT_WIDTH = "layoutWidth"
        @Deprecated("Replace by app layoutHeight") private const val PROP_LAYOUT_HEIGHT = "layoutHeight"

        @Deprecated("Replace by component name") private const val PROP_NAME = "name"
        @Deprecated("Replace by component props") private const val PROP_PROPS = "props"

        @Deprecated("Replace by blur step") private const val PROP_BLUR_STEP = "step"
        @Deprecated("Replace by blur radius") private const val PROP_BLUR_RADIUS = "radius"

        @Deprecated("Replace by glass color") private const val PROP_GLASS_COLOR = "color"
        @Deprecated("Replace by glass thickness") private const val PROP_GLASS_THICKNESS = "thickness"
        @Deprecated("Replace by glass refractivity") private const val PROP_GLASS_REFRACTIVITY = "refractivity"
        @Deprecated("Replace by glass specular") private const val PROP_GLASS_SPECULAR = "specular"

        @Deprecated("Replace by light horizontalAngle") private const val PROP_LIGHT_HORIZONTAL_ANGLE = "horizontalAngle"
        @Deprecated("Replace by light strength") private const val PROP_LIGHT_STRENGTH = "strength"
        @Deprecated("Replace by light color") private const val PROP_LIGHT_COLOR = "color"

        @Deprecated("Replace by pattern path") private const val PROP_PATTERN_PATH = "path"
        @Deprecated("Replace by pattern layoutScale") private const val PROP_PATTERN_NORMAL_LAYOUT_SCALE = "layoutScale"
        @Deprecated("Replace by pattern wrapXMode") private const val PROP_PATTERN_NORMAL_WRAP_X_MODE = "wrapXMode"
        @Deprecated("Replace by pattern wrapYMode") private const val PROP_PATTERN_NORMAL_WRAP_Y_MODE = "wrapYMode"
        @Deprecated("Replace by pattern region") private const val PROP_PATTERN_NORMAL_REGION = "region"
        /**
         * Positions in the region array, read in the order left, top, right, bottom.
         */
        @Deprecated("Replace by pattern region 0") private const val REGION_INDEX_0 = 0
        @Deprecated("Replace by pattern region 1") private const val REGION_INDEX_1 = 1
        @Deprecated("Replace by pattern region 2") private const val REGION_INDEX_2 = 2
        @Deprecated("Replace by pattern region 3") private const val REGION_INDEX_3 = 3
    }
}
