/*
 * Chains several render stages into one RenderTechnology. The caller sets an initializer through
 * initialize, then appends stages through the StageBuilder instances returned, and build wraps the
 * recorded stages and the optional hooks into a DelegateUiPhyTechnology. Every StageBuilder writes
 * to the same outer stage list, so stages run in the order they were appended. During init,
 * process and close, each stage is bracketed by glFinish calls and followed by its per-stage hook,
 * with the overall hooks fired before and after the loop.
 */
package pipeline

import android.opengl.GLES20.glFinish
import com.oplus.uiphy.glengine.patternglass.PatternGlassRenderer.RenderTechnology
import com.oplus.uiphy.glengine.patternglass.PatternGlassRenderer.RendererContext

/**
 * Stage types are erased to Any? when stored, so the casts in addEvaluatedStage, initialize and
 * process are unchecked; only the StageBuilder type parameters keep neighbouring stages
 * type-compatible.
 */
@Suppress("UNCHECKED_CAST")
internal class TechnologyBuilder private constructor() {

    /**
     * Holds no state of its own: INIT_INPUT is the chain's original input type and SRC_INPUT the
     * type the next stage must accept.
     */
    inner class StageBuilder<INIT_INPUT, SRC_INPUT> {
        // Appends a stage whose output is passed on unchanged.
        fun <SRC_OUTPUT> addStage(
            technology: RenderTechnology<SRC_INPUT, SRC_OUTPUT>
        ): StageBuilder<INIT_INPUT, SRC_OUTPUT> {
            return addEvaluatedStage(technology, ::selectSecond)
        }

        // Appends a stage whose output is combined with the initial input by the evaluator.
        fun <SRC_OUTPUT, DST_INPUT> addEvaluatedStage(
            technology: RenderTechnology<SRC_INPUT, SRC_OUTPUT>, evaluator: Evaluator<INIT_INPUT, SRC_OUTPUT, DST_INPUT>
        ): StageBuilder<INIT_INPUT, DST_INPUT> {
            // The record goes into the outer builder's list, so appending through an older
            // StageBuilder still adds to the end of the chain.
            stageRecords.add(StageRecord(technology as RenderTechnology<Any?, Any?>, evaluator as Evaluator<Any?, Any?, Any?>))
            return StageBuilder()
        }

        /**
         * The stage list is copied and the hooks are captured now, so later changes to the builder
         * do not affect the returned technology. Building without calling initialize throws,
         * because initializer is lateinit.
         */
        fun build(): RenderTechnology<INIT_INPUT, SRC_INPUT> {
            return DelegateUiPhyTechnology(
                initializer,
                onInitializing,
                onTechnologyInitialized,
                onInitialized,
                onProcessing,
                onTechnologyProcessed,
                onProcessed,
                onClosing,
                onTechnologyClosed,
                onClosed,
                stageRecords.toList(),
            )
        }

        private fun <A, B> selectSecond(@Suppress("UNUSED_PARAMETER") a: A, b: B): B {
            return b
        }
    }

    private lateinit var initializer: (Any?) -> Any?

    var onInitializing: (() -> Unit)? = null

    var onProcessing: (() -> Unit)? = null

    var onClosing: (() -> Unit)? = null

    var onInitialized: (() -> Unit)? = null

    var onProcessed: (() -> Unit)? = null

    var onClosed: (() -> Unit)? = null

    /**
     * The per-stage hooks receive each stage's technology after its call and the glFinish that
     * follows it.
     */
    var onTechnologyInitialized: ((RenderTechnology<Any?, Any?>) -> Unit)? = null

    var onTechnologyProcessed: ((RenderTechnology<Any?, Any?>) -> Unit)? = null

    var onTechnologyClosed: ((RenderTechnology<Any?, Any?>) -> Unit)? = null

    private val stageRecords = mutableListOf<StageRecord>()

    fun <INIT_INPUT, SRC_INPUT> initialize(
        initializer: (INIT_INPUT) -> SRC_INPUT
    ): StageBuilder<INIT_INPUT, SRC_INPUT> {
        this.initializer = initializer as (Any?) -> Any?
        return StageBuilder()
    }

    companion object {
        // Runs the assembler on a fresh builder and returns the resulting chained technology.
        fun <INPUT, OUTPUT> build(assembler: TechnologyBuilder.() -> TechnologyBuilder.StageBuilder<INPUT, OUTPUT>): RenderTechnology<INPUT, OUTPUT> {
            return TechnologyBuilder().assembler().build()
        }
    }

    private data class DelegateUiPhyTechnology<INPUT, OUTPUT>(
        private val initializer: (Any?) -> Any?,
        private val onInitializing: (() -> Unit)?,
        private val onTechnologyInitialized: ((RenderTechnology<Any?, Any?>) -> Unit)?,
        private val onInitialized: (() -> Unit)?,
        private val onProcessing: (() -> Unit)?,
        private val onTechnologyProcessed: ((RenderTechnology<Any?, Any?>) -> Unit)?,
        private val onProcessed: (() -> Unit)?,
        private val onClosing: (() -> Unit)?,
        private val onTechnologyClosed: ((RenderTechnology<Any?, Any?>) -> Unit)?,
        private val onClosed: (() -> Unit)?,
        private val stageRecords: List<StageRecord>,
    ) : RenderTechnology<INPUT, OUTPUT> {

        override val name: String = "Delegate"

        /**
         * Stages are closed in the order they were added, not in reverse.
         */
        override fun close() {
            onClosing?.invoke()
            stageRecords.forEach {
                glFinish()
                it.technology.close()
                glFinish()
                onTechnologyClosed?.invoke(it.technology)
            }
            onClosed?.invoke()
        }

        override fun init(rendererContext: RendererContext) {
            onInitializing?.invoke()
            stageRecords.forEach {
                glFinish()
                it.technology.init(rendererContext)
                glFinish()
                onTechnologyInitialized?.invoke(it.technology)
            }
            onInitialized?.invoke()
        }

        override fun process(input: INPUT): OUTPUT {
            onProcessing?.invoke()
            // For example, with initializer x -> x + 1, one addStage stage that doubles its input,
            // and input 3: tempInput becomes 4, the stage returns 8, selectSecond keeps 8, and 8
            // is returned.
            var tempInput: Any? = initializer.invoke(input)
            stageRecords.forEach {
                val (technology, evaluator) = it
                glFinish()
                // The evaluator receives the chain's original input, not the previous stage's
                // output, alongside this stage's result.
                tempInput = evaluator.evaluate(input, technology.process(tempInput))
                glFinish()
                onTechnologyProcessed?.invoke(technology)
            }
            onProcessed?.invoke()
            // With no stages, the initializer's result is returned as is.
            return tempInput as OUTPUT
        }
    }

    private data class StageRecord(
        val technology: RenderTechnology<Any?, Any?>, val evaluator: Evaluator<Any?, Any?, Any?>
    )

    /**
     * Declared as a fun interface so that lambdas and function references such as ::selectSecond
     * can be passed as evaluators.
     */
    fun interface Evaluator<INIT, INPUT, OUTPUT> {
        fun evaluate(init: INIT, input: INPUT): OUTPUT
    }


}
