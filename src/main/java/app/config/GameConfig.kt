package app.config

/**
 * Fixed values of the render-design scene: design size, layers, fade and dialogue timings, and the
 * result codes of a combined video.
 */
object GameConfig {
    /** Size the scene files are laid out for; SceneManager scales other screens from it. */
    fun designWidth(): Int = 1080
    fun designHeight(): Int = 2340

    /** Ini layers are divided by this to give a z between 0 and 1. */
    fun layerScale(): Float = 100f
    /** Dialogue bubbles and their frames sit above every content, the colour overlay above all. */
    fun dialogueLayer(): Float = 1f
    fun frameLayer(): Float = 0.99f
    fun overlayZ(): Float = 2f

    /** Fade of the colour overlay, in ms. */
    fun showDuration(): Int = 300
    fun hideDuration(): Int = 300
    /** The overlay starts hiding this long before a switched video returns to the main one. */
    fun nearEndOffset(): Int = hideDuration()
    /** A combined video decides on its next segment this long before the end of a play, in ms. */
    fun preEndMillis(): Int = 1500
    /** Next video to load is prepared when this much of the current one is left, in ms. */
    fun preloadThreshold(): Int = 1500
    /** Least time between two dialogue bubbles of any scene, in ms. */
    fun dialogueInterval(): Long = 3000L

    /** Open contents are tried by priority group, first to third. */
    fun getPrimaryGroup(): Int = 1
    fun getSecondaryGroup(): Int = 2
    fun getTertiaryGroup(): Int = 3
    /** An open content with this change type hides the overlay on its way back to the main video. */
    fun openContentChangeType(): Int = 1

    /** Every item of a video parameter is a video file; no prefix sets one apart. */
    fun videoPrefix(): String = ""

    /** Results of CombineVideoElement.onVideoFinished / onPlayProgress. */
    fun resultNone(): Int = 0
    fun resultContinue(): Int = 1
    fun resultEnd(): Int = 2
    fun resultAllDone(): Int = 3
    /** The video is not the one the combination plays: nothing to do. */
    fun finishCode(): Int = resultNone()
    /** The combination played through once. */
    fun repeatCode(): Int = resultEnd()
    /** The last segment is near its end. */
    fun nearEndCode(): Int = resultAllDone()

    fun logTag(): String = "RenderDesign"

    /** Prefix of the SafeKeyStore entry that keeps a role's resource keys. */
    fun getConfigPrefix(): String = "render_design_config_"
}
