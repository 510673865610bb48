/*
 * Runs a subclass-supplied processing step on a render pipeline thread and returns each result as
 * an awaitable task. When the pipeline is created, it initializes the GL resource manager, builds
 * one vertex buffer and vertex array from the subclass's render model, then initializes the
 * technology with a context that can draw that mesh, clear the screen and set the viewport. Before
 * the pipeline is destroyed, it tears these down in roughly reverse order. submit wraps each input
 * in a task posted to the pipeline, and close cancels whatever is still queued. start is
 * protected, so the subclass decides when the pipeline begins.
 */
package com.oplus.uiphy.glengine.patternglass

import android.graphics.Bitmap
import android.graphics.Color
import android.opengl.GLES20
import android.opengl.GLES30
import app.gl.core.GlResourceManager
import app.gl.core.GpuBuffer
import app.gl.core.VertexArrayObject
import support.Awaitable
import support.Hashes
import support.ListenableTask
import support.Logger2
import java.nio.Buffer
import java.util.concurrent.Callable
import java.util.concurrent.ThreadFactory

/**
 * 将处理和渲染提交到渲染流水线中异步执行，并以可等待任务的形式返回结果
 */
internal abstract class PatternGlassRenderer<INPUT, OUTPUT>(
    pixelConfig: Bitmap.Config = Bitmap.Config.ARGB_8888,
    factory: ThreadFactory? = null,
    private val onCreated: () -> Unit = {},
    private val onDestroying: () -> Unit = {}
) : AutoCloseable {
    /**
     * 渲染所用的顶点缓冲模型
     * 并且携带初始化参数
     */
    data class RenderModel(
        /**
         * Buffer绑定的目标
         */
        val target: Int,

        /**
         * Buffer的用途
         */
        val usage: Int,

        /**
         * VBO中所包含的顶点数量
         */
        val vertexCount: Int,

        /**
         * VBO中所占用的数据大小
         */
        val dataSize: Int,

        /**
         * VBO中所存储的顶点数据
         */
        val data: Buffer,

        /**
         * 顶点属性描述元数据列表
         */
        val vertexMetas: List<VertexMeta>,
    )

    // Each field is copied one to one into GpuBuffer.MetaData in initModelMesh.
    data class VertexMeta(
        val location: Int,
        val size: Int,
        val type: Int,
        val normalized: Boolean,
        val stride: Int,
        val offset: Int,
    )

    // Handed to the technology in its init. drawModel needs the mesh, which exists only after
    // pipeline creation.
    interface RendererContext {
        fun drawModel()

        fun clear(color: Int? = null)

        fun setViewport(width: Int, height: Int)

        val resManager: GlResourceManager
    }

    /**
     * 在渲染流水线中处理输入并产生输出
     */
    interface RenderTechnology<INPUT, OUTPUT> : AutoCloseable {
        /**
         * Called once on pipeline creation, after the mesh is built, so drawModel can already be
         * used here.
         */
        fun init(rendererContext: RendererContext) {
            //do nothing
        }

        /**
         * Runs inside each submitted task, with the input captured at submit time.
         */
        fun process(input: INPUT): OUTPUT

        override fun close() {
            //do nothing
        }

        val name: String
    }

    protected fun start() {
        uiPhyPipeline.start()
    }

    protected abstract val uiRenderModel: RenderModel

    // Assigned only in initModelMesh. Reading it before pipeline creation throws
    // UninitializedPropertyAccessException rather than the drawModel check.
    private lateinit var glModelMesh: ModelMesh

    protected abstract val uiPhyTechnology: RenderTechnology<INPUT, OUTPUT>
    private val rendererContext: RendererContext = RendererContextImpl()
    private val glResManager = GlResourceManager(true)

    private val uiPhyPipeline = UiPhyPipeline(
        pixelConfig,
        factory,
        this::onPipelineCreated,
        this::onPipelineDestroying
    )

    /**
     * 向渲染流水线提交任务，任务将异步执行
     * @param [input] 处理的输入
     */
    fun submit(input: INPUT): Awaitable<OUTPUT> {
        // The Callable runs later on the pipeline, not on the caller's thread.
        val task = ListenableTask(Callable {
            return@Callable uiPhyTechnology.process(input)
        })
        doSubmitTaskOrThrow(task)
        return task
    }

    private fun doSubmitTaskOrThrow(task: ListenableTask<OUTPUT>) {
        // A false return means the pipeline no longer accepts work, so the caller gets an
        // exception instead of a task that would never finish.
        if (!uiPhyPipeline.postTask(task)) {
            throw IllegalStateException("UiPhyRenderer.UiPhyPipeline released, can't submit again")
        }
    }

    private inner class RendererContextImpl : RendererContext {
        override fun drawModel() {
            if (!glModelMesh.isReady) {
                throw IllegalStateException("Invalid ModelMesh, not init or has been release?")
            }

            // The VAO is unbound right after the draw, so later GL calls cannot change its state.
            GLES30.glBindVertexArray(glModelMesh.glVertexArray.handle)
            // Draws as a triangle strip, so 4 vertices give 2 triangles, enough for a quad.
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, glModelMesh.vertexCount)
            GLES30.glBindVertexArray(0)
        }

        override fun clear(color: Int?) {
            // A null color keeps whatever clear color was set before. Color.valueOf splits a
            // packed int into floats from 0 to 1, so 0xFF000000 becomes (0, 0, 0, 1).
            color?.let { Color.valueOf(it) }?.let {
                GLES20.glClearColor(it.red(), it.green(), it.blue(), it.alpha())
            }

            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
        }

        override val resManager: GlResourceManager get() = glResManager

        override fun setViewport(width: Int, height: Int) {
            GLES20.glViewport(0, 0, width, height)
        }
    }

    private data class ModelMesh(
        val name: String,
        val vertexCount: Int,
        val glMeshBuffer: GpuBuffer,
        val glVertexArray: VertexArrayObject
    ) {
        val isReady: Boolean get() = glVertexArray.isReady && glMeshBuffer.isReady
    }


    private fun destroyModelMesh() {
        // Releases by name: the VAO first, then the buffer it references.
        glResManager.releaseVertexArray(glModelMesh.glVertexArray.name)
        glResManager.releaseBuffer(glModelMesh.glMeshBuffer.name)
    }

    private fun initModelMesh() {
        // Reads the abstract getter once, so every value below comes from the same model even if
        // the getter builds a new one each call.
        val uiRenderModel = uiRenderModel

        val vertexMetaDataList = uiRenderModel.vertexMetas.map { vertexMeta ->
            GpuBuffer.MetaData(
                location = vertexMeta.location,
                size = vertexMeta.size,
                type = vertexMeta.type,
                normalized = vertexMeta.normalized,
                stride = vertexMeta.stride,
                offset = vertexMeta.offset
            )
        }

        val glBufferParameters = GpuBuffer.Parameters(
            target = uiRenderModel.target, usage = uiRenderModel.usage,
            size = uiRenderModel.dataSize,
            vertexMetaDataList
        )

        val vbo = glResManager.createBuffer(
            name = RES_GL_MODEL_MESH,
            data = uiRenderModel.data, parameters = glBufferParameters
        )

        val vao = glResManager.createVertexArray(RES_GL_MODEL_VAO, listOf(vbo))
        glModelMesh = ModelMesh(vbo.name, uiRenderModel.vertexCount, vbo, vao)
    }

    /*渲染流水线创建时回调，初始化GL资源*/
    private fun onPipelineCreated() {
        // The manager must be initialized before resources are created, and the technology is
        // initialized last so it can draw.
        glResManager.init()
        initModelMesh()
        uiPhyTechnology.init(rendererContext)
        Logger2.info(TAG) { "[onPipelineCreated] hash=${Hashes.identityHex(this)}" }
        onCreated()
    }

    /*渲染流水线销毁前回调，释放GL资源*/
    private fun onPipelineDestroying() {
        Logger2.info(TAG) { "[onPipelineDestroying] hash=${Hashes.identityHex(this)}" }
        // The user callback runs first, while every GL resource is still alive, and the technology
        // is closed before the mesh it draws is released.
        onDestroying()
        uiPhyTechnology.close()
        destroyModelMesh()
        glResManager.releaseAllResources()
    }

    /**
     * * drains the pipeline's pending tasks and cancels them
     */
    override fun close() {
        Logger2.info(TAG) { "[close] hash=${Hashes.identityHex(this)}" }
        // Tasks that are drained are cancelled. Any element that is not an Awaitable makes the
        // cast throw ClassCastException.
        uiPhyPipeline.drainTasks()
            .map { Awaitable::class.java.cast(it) }
            .forEach { it.cancel(true) }
    }

    private companion object {
        /**
         * These fixed names are the keys for the one buffer and one VAO in this renderer's
         * manager.
         */
        @Deprecated("use resource manager to manage VBOs")
        private const val RES_GL_MODEL_MESH = "UiPhyRenderer.GLModel.Mesh"
        @Deprecated("use resource manager to manage VAOs")
        private const val RES_GL_MODEL_VAO = "UiPhyRenderer.GLModel.VAO"
        private const val TAG = "UiPhyRenderer"
    }
}
