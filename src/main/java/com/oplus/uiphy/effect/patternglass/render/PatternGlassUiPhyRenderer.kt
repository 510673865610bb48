/*
 * Builds and starts a pattern-glass rendering pipeline on top of PatternGlassRenderer, configured
 * for ARGB_8888 bitmaps. The source image from PatternGlassParams flows through a render-target
 * stage, a blur stage, a pattern stage and a bitmap-extraction stage. The converter functions
 * merge the original params with a stage's output to form the next stage's input, and the last one
 * wraps the extracted bitmap into a PatternResult. Lifecycle hooks on the builder share one
 * Stopwatch that times the init, process and close phases per technology.
 */
package com.oplus.uiphy.effect.patternglass.render

import android.graphics.Bitmap
import app.gl.core.RenderTarget
import com.oplus.uiphy.effect.patternglass.PatternResult
import com.oplus.uiphy.effect.patternglass.render.technology.BlurUiPhyTechnology
import com.oplus.uiphy.effect.patternglass.render.technology.PatternUiPhyTechnology
import com.oplus.uiphy.glengine.patternglass.PatternGlassRenderer
import com.oplus.uiphy.glengine.patternglass.PatternGlassRenderer.RenderModel
import com.oplus.uiphy.glengine.patternglass.PatternGlassRenderer.RenderTechnology
import com.oplus.uiphy.glengine.patternglass.technology.ExtractBitmapTechnology
import com.oplus.uiphy.glengine.patternglass.technology.RenderTargetTechnology
import pipeline.RenderModelFactory
import pipeline.TechnologyBuilder
import support.Logger2
import support.Stopwatch
import java.util.concurrent.ThreadFactory

/**
 * 图案玻璃物理效果渲染器。
 *
 * 组装渲染管线：渲染目标技术、模糊技术、图案玻璃技术和位图提取技术，
 * 并通过 `convertToBlurParams`、`convertToPatternParams`、`convertToOutputResult`
 * 在各阶段之间转换数据，同时记录初始化、处理和关闭各阶段的耗时。
 *
 * @param factory 实现 ThreadFactory 的线程工厂
 * @param onCreated 渲染器创建后的回调
 * @param onDestroying 渲染器销毁前的回调
 */
internal class PatternGlassUiPhyRenderer(
    factory: ThreadFactory? = null,
    onCreated: () -> Unit = {},
    onDestroying: () -> Unit = {},
) : PatternGlassRenderer<PatternGlassParams, PatternResult>(
    Bitmap.Config.ARGB_8888,
    factory,
    onCreated,
    onDestroying,
) {
    private companion object {
        private const val TAG = "PatternGlassUiPhyRenderer"
    }

    /** 渲染模型，首次访问时创建。 */
    override val uiRenderModel: RenderModel by lazy {
        RenderModelFactory.instance.create()
    }

    /** 用于渲染的技术实现。 */
    override val uiPhyTechnology: RenderTechnology<PatternGlassParams, PatternResult> by lazy {
        // Building happens on first access, so the stage chain and its hooks exist only once the
        // base class reads this property.
        assembleTechnologies()
    }

    /** 用于性能跟踪的时间记录器。 */
    private val timeLogger = Stopwatch()

    // Kotlin runs property initializers and init blocks in declaration order, so timeLogger is
    // already assigned when start() runs.
    init {
        Logger2.debug(TAG) { "<init>" }
        start()
    }

    private fun assembleTechnologies(): RenderTechnology<PatternGlassParams, PatternResult> {
        return TechnologyBuilder.build {
            // Hooks are set on the builder before any stage is added, so every stage's init,
            // process and close can be timed.
            setupLogger(this)

            // The pipeline input is only the sourceImage field; the full params are supplied
            // separately to each converter.
            initialize(PatternGlassParams::sourceImage)
                .addEvaluatedStage(RenderTargetTechnology(), ::convertToBlurParams)
                .addEvaluatedStage(BlurUiPhyTechnology(), ::convertToPatternParams)
                .addStage(PatternUiPhyTechnology())
                .addEvaluatedStage(ExtractBitmapTechnology(), ::convertToOutputResult)
        }
    }

    // Pairs the untouched params with the render target produced by the first stage.
    private fun convertToBlurParams(
        params: PatternGlassParams, target: RenderTarget
    ): BlurUiPhyTechnology.BlurParams {
        return BlurUiPhyTechnology.BlurParams(params, target)
    }

    private fun convertToPatternParams(
        params: PatternGlassParams, result: BlurUiPhyTechnology.BlurResult
    ): PatternUiPhyTechnology.PatternParams {
        // The pattern stage needs both the blur's source and destination render targets, not just
        // the blurred output.
        return PatternUiPhyTechnology.PatternParams(params, result.srcRenderTarget, result.dstRenderTarget)
    }

    private fun convertToOutputResult(params: PatternGlassParams, bitmap: Bitmap): PatternResult {
        // patternType and customArgs are copied from the request so the result identifies which
        // pattern produced the bitmap.
        return PatternResult(params.patternType, params.customArgs, bitmap)
    }

    private fun setupLogger(builder: TechnologyBuilder) {
        builder.apply {

            // Each phase opens a labeled timing; the per-technology hooks add a lap named after
            // that technology, and the phase-end hook logs the summary.
            onInitializing = {
                timeLogger.start("[init]")
            }

            onTechnologyInitialized = {
                timeLogger.lap(it.name)
            }

            onInitialized = {
                Logger2.debug(TAG) { timeLogger.summary() }
            }

            onProcessing = {
                timeLogger.start("[process]")
            }

            onTechnologyProcessed = {
                timeLogger.lap(it.name)
            }

            onProcessed = {
                Logger2.debug(TAG) { timeLogger.summary() }
            }

            onClosing = {
                timeLogger.start("[close]")
            }

            onTechnologyClosed = {
                timeLogger.lap(it.name)
            }

            onClosed = {
                Logger2.debug(TAG) { timeLogger.summary() }
            }
        }
    }
}
