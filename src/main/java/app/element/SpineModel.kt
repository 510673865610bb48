/*
 * Drives one skeleton built from a JSON path and an atlas path, drawing shared data from
 * SpineCache and AtlasCache. load retains the JSON entry unless acquire already did, attaches the
 * atlas, and builds a render result plus an animation state over its own Skeleton. update advances
 * that state, applies it to the render result and returns the result. dispose hands back one
 * reference to each cache.
 */
package app.element

import fenlanex.SpineElement
import app.mesh.AnimationState
import app.mesh.RenderResult
import app.mesh.Skeleton
import effects.EffectsLogger
import lifecycle.Disposable

class SpineModel(private val jsonPath: String, private val atlasPath: String) : Disposable {

    companion object {
        private const val TAG = "SpineModel"
    }

    private var skeleton: RenderResult? = null
    private var animationState: AnimationState? = null
    private var loaded = false


    override fun dispose() {
        animationState?.clearTracks()
        animationState?.dispose()
        SpineCache.release(jsonPath)
        AtlasCache.release(atlasPath, false)
    }

    fun setColor(i: SpineElement.AnimationEntry) {
        animationState?.setAnimation(
            i.track,
            i.name,
            i.isLoop, 0f
        )
    }

    fun hasAnimation(animate: String): Boolean {
        return animationState?.skeleton?.data?.findAnimation(animate) != null
    }

    fun update(delta: Float): RenderResult? {
        animationState?.advance(delta)
        animationState?.apply(skeleton)
        skeleton?.update()
        return skeleton
    }

    fun acquire(input: String) {
        SpineCache.retain(input)
        loaded = true
    }

    fun load(textureModel: TextureCache) {
        // The flag stops a prior acquire call from being counted twice. It is reset after loading,
        // so the next load retains again.
        if (!loaded) {
            acquire(jsonPath)
        }
        SpineCache.setAnimationListener(jsonPath, AtlasCache.acquire(atlasPath, false, textureModel))
        val skeletonData = SpineCache.getData(jsonPath)
        skeletonData?.let {
            skeleton = RenderResult(skeletonData)
            val skeleton = Skeleton(skeletonData)
            animationState = AnimationState(skeleton)
        }
        loaded = false
    }

    fun playAnimation(animate: String, loop: Boolean) {
        // Unknown names are only logged. Before load there is no animation state, so every name
        // counts as unknown.
        if (hasAnimation(animate)) {
            animationState?.play(0, animate, loop)

        } else {
            EffectsLogger.error(TAG, "Animation not found: $animate")
        }
    }

    fun addAnimationListener(listener: Skeleton.SkeletonListener) {
        animationState?.addListener(listener)
    }

    fun resize(width: Float, height: Float) {
        var targetWidth = width
        var targetHeight = height
        skeleton?.let {
            // A zero dimension falls back to the skeleton data's own size, giving a scale of 1.
            // For example, width 100 against a data width of 200 gives scale 0.5. The y shift is
            // applied to the current position, so each call moves the skeleton down again by half
            // the height.
            if (targetWidth == 0f) {
                targetWidth = it.skeletonData.width
            }
            if (targetHeight == 0f) {
                targetHeight = it.skeletonData.height
            }
            it.setPosition(it.x, it.y - targetHeight / 2)
            it.setScale(
                targetWidth / it.skeletonData.width,
                targetHeight / it.skeletonData.height
            )
        }
    }

}
