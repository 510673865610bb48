/*
 * Builds the ordered list of player video effects for a live wallpaper video from a list of string
 * keys and the optional EisInfo data. setEffectKeys picks the keys and empties the map. The
 * setters supply the interpolation flag and the tid listener. decode turns each key into an
 * Effect, and getEffects hands the result out in key order. A key that yields no effect is logged
 * and left out unless decode can reuse an earlier entry for it.
 */
package app.livewallpaper.render

import android.graphics.Rect
import android.util.Pair
import android.util.Size
import app.common.LogUtils
import com.heytap.colorfulengine.wallpaper.livephoto.render.model.EisInfo
import com.oplus.tbl.exoplayer2.Effect
import com.oplus.tblplayer.processor.CropEffect
import com.oplus.tblplayer.processor.FrameInterpolationEffect
import com.oplus.tblplayer.processor.HomoMatrixTransformationEffect
import com.oplus.tblplayer.processor.MultiTextureMatrixProvider
import com.oplus.tblplayer.processor.ScaleTransformation
import com.oplus.tblplayer.processor.VideoProcessorTidChangedEffect
import com.oplus.tblplayer.processor.VideoProcessorTidChangedEffect.VideoProcessorTidChangedListener
import video.playback.EffectProvider

/**
 * eisInfo is read by the matrix, crop and scale builders at each decode, so whatever it holds at
 * decode time decides those effects; nothing in this class reassigns it after construction.
 */
class EffectDecoder(
    private var eisInfo: EisInfo?,
) : EffectProvider {

    /**
     * Read only when decode builds TBL_FRAME_FILL_EFFECT; changing it does not affect getEffects
     * until decode runs again.
     */
    private var frameInterpolationEnabled = false
    /**
     * LinkedHashMap keeps insertion order, which decode makes match effectKeys order. A key listed
     * twice keeps one slot at its first position, holding the last value put.
     */
    private var effectMap: LinkedHashMap<String, Effect> = linkedMapOf()
    /**
     * Default keys are frame interpolation and the tid-change effect. Matrix, crop and scale
     * effects are built only after setEffectKeys lists them.
     */
    private var effectKeys: List<String> = listOf(
        TBL_FRAME_FILL_EFFECT,
        TBL_TID_CHANGED
    )
    /**
     * Without a listener, decode cannot create the tid-change effect.
     */
    private var tidChangedListener: VideoProcessorTidChangedListener? = null

    /**
     * Returns a new list, so a later decode or setEffectKeys does not change a list already handed
     * out.
     */
    override fun getEffects(): List<Effect> {
        return effectMap.values.toList()
    }

    /**
     * Keys are processed in list order. A repeat call rebuilds the map in key order, reusing
     * earlier entries. A key that now yields no effect keeps its earlier entry until
     * setEffectKeys runs. Set the interpolation flag and the tid listener before calling this.
     */
    override fun decode() {
        // The old map is kept so that a key whose builder fails can fall back to its earlier
        // effect. setEffectKeys empties the map beforehand, so the first decode after a key change
        // has nothing to fall back on.
        val previous = effectMap
        effectMap = linkedMapOf()
        effectKeys.forEach { key ->
            if (key == TBL_TID_CHANGED) {
                // Needs a listener; skipped silently when none is set
                tidChangedListener?.let {
                    // When a listener is set, each decode creates a new effect object, replacing
                    // the earlier one.
                    effectMap[key] = VideoProcessorTidChangedEffect(it)
                } ?: previous[key]?.let { effectMap[key] = it }
            } else {
                // getEffect returns null for empty or unknown keys and when a builder lacks its
                // input, for example TBL_CROP_EFFECT with no cropRect.
                val effect = getEffect(key)
                if (effect != null) {
                    LogUtils.info(TAG, "[decode] add effect key=$key")
                    effectMap[key] = effect
                } else {
                    LogUtils.error(TAG, "[decode] add effect failed key=$key")
                    previous[key]?.let { effectMap[key] = it }
                }
            }

        }
        LogUtils.debug(TAG, "effectMap:${effectMap.values.toList()}")

    }

    fun setFrameInterpolationEnabled(enabled: Boolean) {
        frameInterpolationEnabled = enabled
    }

    /**
     * TBL_TID_CHANGED is not handled here and would yield null; decode handles that key before
     * reaching this method.
     */
    private fun getEffect(key: String): Effect? {
        if (key.isEmpty()) {
            LogUtils.debug(TAG, "getVideoEffect: key=$key")
            return null
        }
        return when (key) {
            TBL_FRAME_FILL_EFFECT -> generateFrameInterpolationEffect()
            TBL_MATRIX_EFFECT -> generateFovEffect()
            TBL_CROP_EFFECT -> generateCropEffect()
            TBL_SCALE_EFFECT -> generateScaleEffect()
            else -> null
        }

    }

    /**
     * Yields null while interpolation is off, so the frame-fill key drops out of a map that has no
     * earlier entry for it.
     */
    private fun generateFrameInterpolationEffect(): Effect? {
        if (frameInterpolationEnabled) {
            return FrameInterpolationEffect.createBlendFrameInterpolationEffect(1)
        }
        return null
    }

    private fun generateFovEffect(): Effect? {
        val eisInfo = this.eisInfo
        val matrices = eisInfo?.matrices
        if (eisInfo == null || matrices == null) {
            LogUtils.error(TAG, "[generateFovEffect] matrices is null")
            return null
        }

        // Each map entry becomes a pair of its key as a Long and its value as a FloatArray, in the
        // map's iteration order, for MultiTextureMatrixProvider.
        val matrixList = matrices.map {
            Pair(it.key.toLong(), it.value.toFloatArray())
        }
        // Both matrices and videoOrientation must be present; a missing orientation is logged and
        // returns null.
        return eisInfo.videoOrientation?.toInt()?.let { videoOrientation ->
            HomoMatrixTransformationEffect.createHomoMatrixEffect(
                MultiTextureMatrixProvider(matrixList),
                false,
                videoOrientation
            )
        } ?: run {
            LogUtils.error(TAG, "getVideoEffect: video orientation is null")
            null
        }
    }

    private fun generateCropEffect(): Effect? {
        val videoSize = eisInfo?.videoSize
        val videoSizeValue = if (eisInfo != null && videoSize != null) {
            // videoSize must hold exactly two values, read as width then height; any other length
            // returns null with no log.
            if (videoSize.size != 2) {
                return null
            }
            Size(videoSize[0], videoSize[1])
        } else {
            LogUtils.error(TAG, "getVideoEffect: video size is null")
            return null
        }
        val cropRect = eisInfo?.cropRect ?: run {
            LogUtils.error(TAG, "[getVideoEffectByKey] cropRect is null")
            return null
        }

        // cropRect is four values taken as left, top, right and bottom. For example, [0, 60, 1920,
        // 1020] gives a 1920x960 region. Any other length returns null with no log.
        if (cropRect.size != 4) {
            return null
        }
        val rect = Rect(cropRect[0], cropRect[1], cropRect[2], cropRect[3])
        LogUtils.debug(TAG, "[getVideoEffectByKey] effect=ScaleTransformation, videoSize=$videoSizeValue, cropRect=$rect")
        return CropEffect.createCropEffectFromRect(videoSizeValue, 0, rect)
    }

    private fun generateScaleEffect(): Effect? {
        // Uses eisCropFactor only when it has exactly two values, x then y. Otherwise, including
        // when eisInfo is null, both axes scale by 1.05, so this builder never returns null.
        val scale = eisInfo?.eisCropFactor?.takeIf { it.size == 2 }
            ?.let { Pair(it[0], it[1]) } ?: Pair(1.05f, 1.05f)
        return ScaleTransformation.Builder().setScale(
            scale.first.toFloat(),
            scale.second.toFloat()
        ).build()
    }

    /**
     * Clears the map so the next decode has no previous entries to reuse; getEffects returns an
     * empty list until decode runs.
     */
    override fun setEffectKeys(effectKeys: List<String>) {
        effectMap.clear()
        this.effectKeys = effectKeys
    }

    /**
     * Takes effect at the next decode. With null, decode keeps an existing tid-change entry rather
     * than removing it.
     */
    override fun setTidChangedListener(tidChangedListener: VideoProcessorTidChangedListener?) {
        this.tidChangedListener = tidChangedListener
    }

    companion object {
        private const val TAG = "TBLVideoEffectDecoder"

        /**
         * These strings are the keys that decode recognises in the list given to setEffectKeys.
         */
        const val TBL_CROP_EFFECT = "TBL_CROP_EFFECT"
        const val TBL_MATRIX_EFFECT = "TBL_MATRIX_EFFECT"
        const val TBL_SCALE_EFFECT = "TBL_SCALE_EFFECT"
        const val TBL_FRAME_FILL_EFFECT = "TBL_FRAME_FILL_EFFECT"
        const val TBL_TID_CHANGED = "TBL_TID_CHANGED"
    }
}
