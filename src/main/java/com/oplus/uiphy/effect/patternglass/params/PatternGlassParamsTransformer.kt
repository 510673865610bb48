/*
 * Turns a pattern type plus caller overrides into the lazily evaluated parameter set used by the
 * pattern-glass renderer. transform picks out any overrides from the argument list and wraps each
 * missing piece in a lazy that, on first read, loads the asset config once through init and builds
 * the piece from the matching config entry. Each builder picks a config by name, trying the
 * ".Blur" variant when blur is set, and then takes the first size bracket that covers the layout.
 * Normal-map bitmaps are decoded from assets into a cache shared across calls and recycled by
 * close, after which new decodes throw.
 */
package com.oplus.uiphy.effect.patternglass.params

import android.content.Context
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.graphics.Rect
import android.util.Log
import com.oplus.uiphy.effect.patternglass.PatternArgs
import com.oplus.uiphy.effect.patternglass.PatternType
import com.oplus.uiphy.effect.patternglass.render.PatternGlassParams
import support.Logger2
import support.Stopwatch

/**
 * 纹理参数转换器，将配置转为效果参数
 */
class PatternGlassParamsTransformer internal constructor(context: Context) : AutoCloseable {

    private companion object {

        private const val TAG = "PatternGlassParamsTransformer"

        private const val ASSETS_CONFIG_PATH = "uiphy/patternglass/config.json"

        private const val ASSETS_NORMAL_DIR = "uiphy/patternglass/"

        /**
         * 当启用内容模糊的时候，原有的材质参数需要变化
         */
        private fun getNameWhenBlur(pattern: PatternType) = "${pattern.name}.Blur"

        /**
         * Matches a config wrap-mode string by exact enum name; null, a misspelling or a different
         * case falls back to Repeat.
         */
        private fun getWrapMode(name: String?): PatternArgs.WrapMode {
            return when (name) {
                PatternArgs.WrapMode.Stretch.name -> PatternArgs.WrapMode.Stretch
                PatternArgs.WrapMode.Repeat.name -> PatternArgs.WrapMode.Repeat
                PatternArgs.WrapMode.CropOrStretch.name -> PatternArgs.WrapMode.CropOrStretch
                else -> PatternArgs.WrapMode.Repeat
            }
        }
    }

    private val assetManager = context.resources.assets
    /**
     * Keyed by asset path plus crop rectangle; owns every bitmap it holds, so close recycles them.
     */
    private val normalMapCache = mutableMapOf<String, Bitmap>()
    /**
     * The four config maps are filled only by init and keyed by entry name, such as a pattern's
     * name or its ".Blur" variant.
     */
    private val effectBlurConfigs = mutableMapOf<String, PatternGlassConfigLoader.Blur>()
    private val effectLightConfigs = mutableMapOf<String, PatternGlassConfigLoader.Light>()
    private val effectGlassConfigs = mutableMapOf<String, PatternGlassConfigLoader.Glass>()
    private val effectPatternConfigs = mutableMapOf<String, PatternGlassConfigLoader.Pattern>()

    // for synchronize normalMapCache and
    // protect for fun close for normalMapCache
    private var isClosed = false

    // for protect fun init concurrent call
    private var isInitialized = false
    private val initializerLock = Any()
    private val timeLogger = Stopwatch()

    /**
     * Decodes normal maps as raw data: software allocation keeps pixels in CPU memory,
     * unpremultiplied output keeps color channels independent of alpha, and an empty crop decodes
     * the whole image.
     */
    private class HeaderDecodedListener(private val crop: Rect) :
        ImageDecoder.OnHeaderDecodedListener {

        override fun onHeaderDecoded(
            decoder: ImageDecoder, info: ImageDecoder.ImageInfo, source: ImageDecoder.Source,
        ) {
            decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE)
            decoder.setUnpremultipliedRequired(true)
            if (!crop.isEmpty) {
                decoder.setCrop(crop)
            }
        }
    }

    /**
     * Nothing here reads the config, because the lazies defer all work until the renderer reads a
     * value. hasBlur is true whenever any Blur argument is passed, including BuildIn, and it
     * selects the ".Blur" config variants for pattern, glass and light.
     */
    fun transform(
        patternType: PatternType,
        sourceImage: Bitmap,
        customArgs: List<PatternArgs>,
        contentRefractRatio: Float,
    ): PatternGlassParams {
        val layoutSize: PatternArgs.LayoutSize? = findArgs(customArgs)
        val pattern: PatternArgs.Pattern? = findArgs(customArgs)
        val glass: PatternArgs.Glass? = findArgs(customArgs)
        val light: PatternArgs.Light? = findArgs(customArgs)
        val blur: PatternArgs.Blur? = findArgs(customArgs)

        // 组件为None时，比较耗时，转惰性求值，降低组装代价
        val lazyLayoutSizeArgs = lazy {
            // Only this lazy triggers loading. The other lazies reach it only when their override
            // is missing, so a fully overridden call never reads the assets.
            initializeIfNeeded()
            layoutSize ?: buildLayoutSizeArgs()
        }

        val lazyPatternArgs = lazy {
            pattern ?: buildPatternArgs(
                patternType, lazyLayoutSizeArgs.value, blur != null
            )
        }
        val lazyGlassArgs = lazy {
            glass ?: buildGlassArgs(
                patternType, lazyLayoutSizeArgs.value, blur != null
            )
        }
        val lazyLightArgs = lazy {
            light ?: buildLightArgs(
                patternType, lazyLayoutSizeArgs.value, blur != null
            )
        }
        // In the build branch blur is either null or BuildIn, so hasBlur is false for null and
        // true for BuildIn; any other Blur is returned as given.
        val lazyBlurArgs = lazy {
            /**
             * 如果是buildIn，则走配置参数流程
             */
            if (blur == null || blur == PatternArgs.Blur.BuildIn) {
                buildBlurArgs(
                    patternType, lazyLayoutSizeArgs.value, blur != null
                )
            } else {
                blur
            }
        }

        return PatternGlassParams(
            patternType,
            sourceImage,
            contentRefractRatio,
            customArgs,
            lazyBlurArgs,
            lazyLightArgs,
            lazyGlassArgs,
            lazyLayoutSizeArgs,
            lazyPatternArgs,
        )
    }

    /**
     * Compares exact runtime classes, so an instance of a subclass of T is not matched; with
     * duplicates, the first in the list wins.
     */
    private inline fun <reified T : PatternArgs> findArgs(list: List<PatternArgs>): T? {
        return list.find { it::class.java == T::class.java } as? T
    }

    private fun buildLayoutSizeArgs() = PatternArgs.LayoutSize.Default

    private fun buildPatternArgs(
        pattern: PatternType,
        layoutSize: PatternArgs.LayoutSize,
        hasBlur: Boolean,
    ): PatternArgs.Pattern? {
        val name = pattern.name
        val nameWhenBlur = getNameWhenBlur(pattern)
        // Example: for a type named X with hasBlur set, "X.Blur" is tried first and "X" if that is
        // absent; without blur, only "X" is looked up.
        val key = if (hasBlur) nameWhenBlur else pattern.name
        val config = effectPatternConfigs[key] ?: effectPatternConfigs[name]
        val defaultBuildIn = PatternArgs.Pattern.None

        // 找不到配置时，直接基础样式无效果
        if (config == null) return defaultBuildIn

        // Takes the first prop, in config order, whose width and height limits both cover the
        // layout. With brackets listed smallest first, this gives the tightest fit; a layout
        // larger than every bracket yields None.
        val prop = config.props.find {
            layoutSize.layoutWidth <= it.layoutWidth && layoutSize.layoutHeight <= it.layoutHeight
        } ?: return defaultBuildIn

        Logger2.debug(TAG) {
            "[buildPatternArgs] pattern=${pattern}, hasBlur=${hasBlur}, layoutSize=${layoutSize}, prop=${prop}"
        }

        // The bitmap comes from the shared cache, so the same path and region across calls yield
        // the same Bitmap instance.
        return PatternArgs.Pattern(
            getNormalMap(path = config.path, cropRegion = prop.region),
            prop.layoutScale,
            getWrapMode(prop.wrapXMode),
            getWrapMode(prop.wrapYMode),
        )
    }

    private fun buildGlassArgs(
        pattern: PatternType,
        layoutSize: PatternArgs.LayoutSize,
        hasBlur: Boolean,
    ): PatternArgs.Glass {
        val name = pattern.name
        val nameWhenBlur = getNameWhenBlur(pattern)
        val key = if (hasBlur) nameWhenBlur else pattern.name
        val config = effectGlassConfigs[key] ?: effectGlassConfigs[name]
        val defaultValue = PatternArgs.Glass.None

        // 找不到配置时，直接基础样式无效果
        if (config == null) return defaultValue

        val prop = config.props.find {
            layoutSize.layoutWidth <= it.layoutWidth && layoutSize.layoutHeight <= it.layoutHeight
        } ?: return defaultValue

        Logger2.debug(TAG) {
            "[buildGlassArgs] pattern=${pattern}, hasBlur=${hasBlur}, layoutSize=${layoutSize}, prop=${prop}"
        }

        return PatternArgs.Glass(
            color = prop.color,
            thickness = prop.thickness,
            refractivity = prop.refractivity,
            specular = prop.specular,
        )
    }

    private fun buildLightArgs(
        pattern: PatternType,
        layoutSize: PatternArgs.LayoutSize,
        hasBlur: Boolean,
    ): PatternArgs.Light {
        val name = pattern.name
        val nameWhenBlur = getNameWhenBlur(pattern)
        val key = if (hasBlur) nameWhenBlur else pattern.name
        val config = effectLightConfigs[key] ?: effectLightConfigs[name]
        val defaultValue = PatternArgs.Light.None

        // 找不到配置时，直接基础样式无效果
        if (config == null) return defaultValue

        val prop = config.props.find {
            layoutSize.layoutWidth <= it.layoutWidth && layoutSize.layoutHeight <= it.layoutHeight
        } ?: return defaultValue
        Logger2.debug(TAG) {
            "[buildLightArgs] pattern=${pattern}, hasBlur=${hasBlur}, layoutSize=${layoutSize}, prop=${prop}"
        }

        // Example: a horizontalAngle of 90 becomes about 1.5708 radians.
        return PatternArgs.Light(
            color = prop.color,
            strength = prop.strength,
            // 为保证自适应设备尺寸，横坐标换成了角度，然后转为引擎坐标
            horizontalRadians = Math.toRadians(
                (prop.horizontalAngle).toDouble()
            ).toFloat()
        )
    }

    /**
     * Follows the same key and bracket rules as the other builders; a missing config or bracket
     * yields Blur.None, not null.
     */
    private fun buildBlurArgs(
        pattern: PatternType,
        layoutSize: PatternArgs.LayoutSize,
        hasBlur: Boolean,
    ): PatternArgs.Blur? {

        val name = pattern.name
        val nameWhenBlur = getNameWhenBlur(pattern)
        val key = if (hasBlur) nameWhenBlur else pattern.name
        val config = effectBlurConfigs[key] ?: effectBlurConfigs[name]
        val defaultBlur = PatternArgs.Blur.None

        // 找不到配置时，直接基础样式无效果
        if (config == null) return defaultBlur

        val prop = config.props.find {
            layoutSize.layoutWidth <= it.layoutWidth && layoutSize.layoutHeight <= it.layoutHeight
        } ?: return defaultBlur

        Logger2.debug(TAG) {
            "[buildBlurArgs] pattern=${pattern}, hasBlur=${hasBlur}, layoutSize=${layoutSize}, prop=${prop}"
        }
        return PatternArgs.Blur(
            step = prop.step,
            radius = prop.radius
        )
    }

    /**
     * Throws IllegalStateException after close, so a lazy pattern read after close fails rather
     * than adding to the cleared cache.
     */
    private fun checkCloseState() {
        check(!isClosed) { "Closed, can't call create again" }
    }

    /**
     * Holds the cache lock through the decode, so concurrent callers for one key decode it once
     * and close cannot recycle while an entry is being added. A decode failure propagates and
     * leaves nothing cached.
     */
    private fun getNormalMap(path: String, cropRegion: Rect): Bitmap {
        synchronized(normalMapCache) {
            checkCloseState()
            // Relies on Rect.toString, so regions with equal coordinates share one entry.
            val cacheKey = "$path-$cropRegion"
            return normalMapCache.getOrPut(cacheKey) {
                timeLogger.start("[loadNormalMap]")
                val asset = ImageDecoder.createSource(assetManager, "$ASSETS_NORMAL_DIR$path")
                ImageDecoder.decodeBitmap(asset, HeaderDecodedListener(cropRegion)).also {
                    timeLogger.lap("decode")
                    Logger2.debug(TAG) {
                        "${timeLogger.summary()}, normalPath=${path}, cropRect=${cropRegion}"
                    }
                }
            }
        }
    }

    /**
     * Unlocked fast path; init rechecks under its own lock, so concurrent first calls load the
     * config only once.
     */
    private fun initializeIfNeeded() {
        if (isInitialized) return
        init()
    }

    /**
     * Can be called ahead of time to take the config load off the first lazy read; repeat calls
     * return at once.
     */
    fun init() {
        synchronized(initializerLock) {
            if (isInitialized) return
            timeLogger.start("[init]")
            // Returns without setting isInitialized, so the maps stay empty and every builder
            // falls back to its None value.
            if (isClosed) {
                Log.e(TAG, "params transform is closed")
                return
            }
            PatternGlassConfigLoader(assetManager).load(ASSETS_CONFIG_PATH).also {
                timeLogger.lap("loadConfig")
            }.apply {
                // An entry with a duplicate name overwrites the earlier one, so the last one in
                // the config wins.
                blurs.forEach { effectBlurConfigs[it.name] = it }
                lights.forEach { effectLightConfigs[it.name] = it }
                glasses.forEach { effectGlassConfigs[it.name] = it }
                patterns.forEach { effectPatternConfigs[it.name] = it }
                timeLogger.lap("mapping")
                Logger2.debug(TAG) {
                    timeLogger.summary()
                }
            }
            // Set last, so a load that throws leaves the flag false and the next call retries.
            isInitialized = true
        }
    }

    /**
     * Recycles every cached bitmap, including those referenced by params already returned, so
     * those params must not be rendered after closing; the config maps are kept.
     */
    override fun close() {
        synchronized(normalMapCache) {
            isClosed = true
            normalMapCache.values.forEach { it.recycle() }
            normalMapCache.clear()
        }
    }
}
