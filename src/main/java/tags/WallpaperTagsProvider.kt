package tags

import app.livewallpaper.render.EffectDecoder

/**
 * The player effect keys (EffectDecoder) a live-photo video plays with: frame filling and the
 * processor thread report always; the EIS field-of-view correction adds the stabilising matrix,
 * with the stored crop rectangle or the custom enlargement.
 */
object WallpaperTagsProvider {
    fun fovEffectTags(): List<String> = listOf(
        EffectDecoder.TBL_FRAME_FILL_EFFECT,
        EffectDecoder.TBL_MATRIX_EFFECT,
        EffectDecoder.TBL_CROP_EFFECT,
        EffectDecoder.TBL_TID_CHANGED,
    )

    fun customFovEffectTags(): List<String> = listOf(
        EffectDecoder.TBL_FRAME_FILL_EFFECT,
        EffectDecoder.TBL_MATRIX_EFFECT,
        EffectDecoder.TBL_SCALE_EFFECT,
        EffectDecoder.TBL_TID_CHANGED,
    )

    fun noEffectTags(): List<String> = listOf(
        EffectDecoder.TBL_FRAME_FILL_EFFECT,
        EffectDecoder.TBL_TID_CHANGED,
    )
}
