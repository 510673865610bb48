/*
 * Wraps a pattern-glass renderer behind a small API. A caller assigns sourceImage, then calls
 * submitTask, which turns the pattern type, strength and argument list into renderer params
 * through PatternGlassParamsTransformer. It hands those params to PatternGlassUiPhyRenderer and
 * returns that renderer's Awaitable at once. The transformer is initialized only from the
 * renderer's onCreated callback, and close shuts both down, doing so only on its first call. An
 * optional ThreadFactory is forwarded to the renderer.
 */
package com.oplus.uiphy.effect.patternglass

import android.content.Context
import android.graphics.Bitmap
import com.oplus.uiphy.effect.patternglass.params.PatternGlassParamsTransformer
import com.oplus.uiphy.effect.patternglass.render.PatternGlassParams
import com.oplus.uiphy.effect.patternglass.render.PatternGlassUiPhyRenderer
import com.oplus.uiphy.glengine.patternglass.PatternGlassRenderer
import support.Awaitable
import support.Hashes
import support.Logger2
import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicBoolean

/**
 * A pattern glass effects render.
 */
class PatternGlass(context: Context, runner: ThreadFactory? = null) : AutoCloseable {

    companion object {
        private const val TAG: String = "PatternGlass"
    }

    private val paramsTransformer: PatternGlassParamsTransformer = PatternGlassParamsTransformer(context)
    private val uiPhyRenderer: PatternGlassRenderer<PatternGlassParams, PatternResult> = PatternGlassUiPhyRenderer(
        factory = runner,
        onCreated = { onRendererCreated() },
    )

    /**
     * Flipped once by close, so a repeated or concurrent close returns early.
     */
    private val isClosedRef: AtomicBoolean = AtomicBoolean(false)

    var sourceImage: Bitmap? = null
        set(value) {
            val image = value
            // Null passes this check because null?.config is null, not HARDWARE, which means only
            // hardware bitmaps are refused here.
            require(image?.config != Bitmap.Config.HARDWARE) {
                "Unsupported BitmapConfig(${image?.config})"
            }
            require(image == null || image.isRecycled.not()) {
                "Recycled sourceImage($field)"
            }
            field = value
        }

    init {
        Logger2.debug(TAG) {
            "[<init>] host.hash=${Hashes.identityHex(this)}" // no need .format
        }
    }

    fun submitTask(
        patternType: PatternType,
        strength: Float = 1.0f,
        patternArgs: List<PatternArgs> = emptyList(),
    ): Awaitable<PatternResult> {
        // Re-checks recycling because a bitmap that was valid when assigned may have been recycled
        // since. In that case takeIf yields null and requireNotNull throws
        // IllegalArgumentException.
        val source = sourceImage.takeIf { it?.isRecycled?.not() ?: false }
        requireNotNull(source) {
            "Invalid sourceImage($sourceImage), assign valid sourceImage before submitTask"
        }
        val params = paramsTransformer.transform(patternType, source, patternArgs, strength)
        // Returns the renderer's Awaitable without waiting on it.
        val task = uiPhyRenderer.submit(params)
        Logger2.debug(TAG) {
            "[submitTask] host.hash=${Hashes.identityHex(this)}, task.hash=${Hashes.identityHex(task)}" // no need .format
        }
        return task
    }

    val isClosed: Boolean get() = isClosedRef.get()

    override fun close() {
        // compareAndSet lets exactly one caller pass from false to true, and every later call
        // returns here.
        if (isClosedRef.compareAndSet(false, true).not()) return
        Logger2.debug(TAG) {
            "[close] host.hash=${Hashes.identityHex(this)}" // no need .format
        }
        // The transformer is closed before the renderer.
        paramsTransformer.close()
        uiPhyRenderer.close()
    }

    /**
     * Invoked from the onCreated lambda given to the renderer, so paramsTransformer.init() runs
     * when the renderer calls back rather than in this class's constructor.
     */
    internal fun onRendererCreated() {
        paramsTransformer.init()
    }

}
