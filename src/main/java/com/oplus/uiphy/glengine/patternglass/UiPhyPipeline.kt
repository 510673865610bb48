/*
 * Runs queued Runnable tasks on one worker thread that owns an offscreen OpenGL ES 3 EGL
 * environment whose colour channel sizes follow a Bitmap.Config. start() hands a runnable to the
 * given ThreadFactory or a default one; that thread builds the environment (display, config, 0x0
 * pbuffer, context), makes it current, calls onCreated, then loops waiting on queueLock and
 * polling taskQueue until stopRequested is set. On exit it calls onDestroying, releases the EGL
 * objects and sets finished. postTask and drainTasks are called from other threads: taskQueue is
 * guarded by its own monitor, while queueLock only carries the wait/notify signal. Tasks posted
 * before start() stay queued and run once the environment is bound.
 */
package com.oplus.uiphy.glengine.patternglass

import android.graphics.Bitmap
import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLExt
import android.opengl.EGLSurface
import app.gl.core.alphaSize
import app.gl.core.blueSize
import app.gl.core.greenSize
import app.gl.core.redSize
import support.Logger2
import support.Stopwatch
import java.util.LinkedList
import java.util.Queue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

/**
 * 线程管道, 以指定的 `[pixelConfig]` 创建 EGL 环境, 并在独立的渲染线程中执行任务
 */
class UiPhyPipeline
/**
 * 创建一个以 [pixelConfig] 的颜色格式工作的管道
 * **线程默认管理, 除非提供 [ThreadFactory] 自行处理, 否则本类仅管理管道释放不管理线程销毁**
 *
 * @param threadFactory       自定义的线程管理
 */
    (
    /**
     * 像素级配置
     */
    private val pixelConfig: Bitmap.Config,
    /**
     * 自定义的线程管理
     */
    private val threadFactory: ThreadFactory?,
    /**
     * EGL创建后
     */
    private val onCreated: () -> Unit,
    /**
     * EGL销毁前
     */
    private val onDestroying: () -> Unit
) {

    /**
     * 创建日志
     */
    private val logger: Stopwatch = Stopwatch("[UiPhyPipeline]")

    /**
     * EGL资源的最后销毁
     */
    private var finished = false

    /**
     * 任务等待队列
     */
    private val taskQueue: Queue<Runnable> = LinkedList<Runnable>()

    /**
     * 以更原始的方式进行同步
     */
    private val queueLock = Object()

    /**
     * 已请求清空队列
     */
    private var stopRequested = false

    init {
        Logger2.debug("UiPhyPipeline", null, InitLogMessage)
    }

    /**
     * 请求结束渲染线程并返回未被执行的任务
     */
    fun drainTasks(): List<Runnable> {
        // Set before the queue is emptied so postTask refuses new tasks from here on and the
        // render loop's wait condition sees the stop when it wakes.
        stopRequested = true
        // The copy and clear happen under the same monitor as the render thread's poll, so each
        // queued task is either returned here or run there, never both.
        val dropped = synchronized(taskQueue) {
            taskQueue.toList().also {
                taskQueue.clear()
            }
        }
        // notifyAll must be called while holding queueLock's monitor; it wakes the render thread
        // out of queueLock.wait() so it can see stopRequested and leave the loop.
        synchronized(queueLock) {
            queueLock.notifyAll()
        }
        return dropped
    }

    /**
     * 开始工作管道
     */
    fun start() {
        Logger2.debug("UiPhyPipeline", null, StartLogMessage)
        // Without a custom factory, threads come from newRenderThread and are named
        // UiPhyPipeline-0, UiPhyPipeline-1 and so on. Each call launches a new thread.
        startRenderThread(
            threadFactory ?: ThreadFactory(::newRenderThread),
            onCreated,
            onDestroying
        )
    }

    // Returns true only when the task was queued; it returns false after drainTasks or once
    // finished is set, which also covers an environment that failed to build. The queue is filled
    // first and the signal sent afterwards, under separate monitors.
    fun postTask(task: Runnable): Boolean {
        // isInitialized only reads finished, so tasks are accepted while the render thread is
        // still running or has not started yet.
        return if (!stopRequested && !isInitialized) {
            synchronized(taskQueue) { taskQueue.offer(task) }
            synchronized(queueLock) { queueLock.notifyAll() }
            true
        } else false
    }

    /**
     * EGL 环境是否已在渲染线程结束时销毁完毕
     */
    val isInitialized: Boolean
        get() = finished

    private fun startRenderThread(
        factory: ThreadFactory,
        onCreated: () -> Unit,
        onDestroying: () -> Unit
    ) = factory.newThread {
        // The lambda captures this pipeline, so the new thread reads and writes the same queue and
        // flags as the posting threads.
        runOnRenderThread(this, onCreated, onDestroying)
    }.start()

    private fun newRenderThread(runnable: Runnable): Thread =
        Thread(runnable, generateName())

    // Wraps each user callback: it starts a Stopwatch segment first, then logs logger.summary()
    // once the callback returns. The wrappers ignore the EglEnvironment argument that
    // runRenderLoop passes.
    private fun runOnRenderThread(
        pipeline: UiPhyPipeline,
        onCreated: () -> Unit,
        onDestroying: () -> Unit
    ) {
        pipeline.run {
            runRenderLoop(
                onCreated = {
                    logger.start("[onEGLCreated]")
                    onCreated()
                    Logger2.debug("UiPhyPipeline", null, EglCreatedLoggerName(pipeline))
                },
                onDestroying = {
                    logger.start("[onEGLDestroying]")
                    onDestroying()
                    Logger2.debug("UiPhyPipeline", null, EglDestroyingLoggerName(pipeline))
                })
        }
    }

    private fun runRenderLoop(
        onCreated: (new: EglEnvironment) -> Unit,
        onDestroying: (old: EglEnvironment) -> Unit
    ) {
        // 1. 创建 EGL 环境
        val pipelineEnv = createEglEnvironment(pixelConfig)

        // 没有创建成功则 无用
        if (pipelineEnv == null) {
            // Marking finished here makes every later postTask return false. Tasks queued before
            // start() are left in the queue and are never run.
            Logger2.error("UiPhyPipeline", null, CreateEnvFailedMessage)
            finished = true
            return
        }

        // Set up
        // 1.1 绑定到当前的线程
        if (!bindRenderThread(pipelineEnv)) {
            // The environment was created but could not be made current, so it is released here
            // and neither callback runs.
            destroyEglEnvironment(pipelineEnv)
            finished = true
            return
        }
        // Runs only after the environment has been created and bound; if creation or binding fails,
        // neither callback runs and finished is set at once.
        onCreated(pipelineEnv)

        // Exits only through stopRequested, which drainTasks sets. A loop round can run at most
        // one task.
        while (!stopRequested && Thread.currentThread().isAlive) {
            synchronized(queueLock) {
                // Rechecked in a loop so that spurious wakeups, or wakeups for another reason, go
                // back to waiting unless a task or a stop is actually pending.
                while (!stopRequested && taskQueue.isEmpty()) {
                    // runCatching swallows InterruptedException, so an interrupt just sends the
                    // loop back to recheck its condition.
                    runCatching { queueLock.wait() }
                }
            }
            // poll may return null when the wait ended because of a stop request; task?.run()
            // skips that case.
            val task = synchronized(taskQueue) { taskQueue.poll() }
            // A throwing task is logged and the loop carries on with the next one.
            runCatching { task?.run() }.onFailure {
                Logger2.error("UiPhyPipeline", it, TaskFailedMessage)
            }
            // Clears any interrupt status a task left set, so the next wait() blocks instead of
            // throwing InterruptedException straight away.
            Thread.interrupted()
        }

        // Tear down
        onDestroying(pipelineEnv)
        // onDestroying runs first, while the context is still current, and only then are the EGL
        // objects released. finished is set last, so postTask keeps accepting until teardown ends.
        destroyEglEnvironment(pipelineEnv)
        finished = true
    }

    /**
     * 将 [EglEnvironment] 中对应的环境绑定到当前线程, 用于处理原生的渲染
     */
    private fun bindRenderThread(env: EglEnvironment): Boolean {
        // Each missing-handle branch yields its message function, which is logged at info level,
        // and the method returns false. The else branch leaves the method directly through its own
        // return of the eglMakeCurrent result.
        return when {
            env.display == EGL14.EGL_NO_DISPLAY -> NoDisplayBindMessage
            env.surface == EGL14.EGL_NO_SURFACE -> NoSurfaceBindMessage
            env.context == EGL14.EGL_NO_CONTEXT -> NoContextBindMessage
            else -> {
                val result = EGL14.eglMakeCurrent(
                    env.display, env.surface, env.surface, env.context
                )
                // The bound thread is recorded so destroyEglEnvironment can compare it with the
                // thread doing the teardown.
                env.renderThread = if (result) Thread.currentThread() else null
                if (result) Logger2.warn(
                    "UiPhyPipeline",
                    null,
                    BindSuccessMessage
                ) else Logger2.info(
                    "UiPhyPipeline",
                    null,
                    BindFailedMessage
                )
                return result
            }
        }.also {
            Logger2.info("UiPhyPipeline", null, it)
        }.let { false }
    }

    /**
     * 根据 [pixelConfig] 创建特定的 [EglEnvironment]
     */
    private fun createEglEnvironment(pixelConfig: Bitmap.Config): EglEnvironment? {
        val env: EglEnvironment
        // Initialize & Choose config
        run {
            // 1. 创建 EGLEnvironment
            env = EglEnvironment(
                display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY),
            )

            // 2. 从 EGL 环境中获取版本, 如果失败则提前结束流程
            val initialized = EGL14.eglInitialize(
                env.display,
                env.eglVersion, 0,
                env.eglVersion, 1
            )
            // eglInitialize wrote the major version into eglVersion[0] and the minor into
            // eglVersion[1]. For example, 1 and 4 are logged as "EGL v1.4". On failure nothing
            // else exists yet, so null is returned at once.
            if (!initialized) {
                Logger2.info(
                    "UiPhyPipeline",
                    null,
                    EglInitFailedMessage
                )
                return null
            } else {
                Logger2.warn(
                    "UiPhyPipeline",
                    null,
                    EglVersionMessage(env)
                )
            }

            // 3. 组装对 [pixelConfig] 的图形库支持配置
            env.configAttributes = intArrayOf(
                EGL14.EGL_RED_SIZE, pixelConfig.redSize,
                EGL14.EGL_GREEN_SIZE, pixelConfig.greenSize,
                EGL14.EGL_BLUE_SIZE, pixelConfig.blueSize,
                EGL14.EGL_ALPHA_SIZE, pixelConfig.alphaSize,
                EGL14.EGL_DEPTH_SIZE, 0,
                EGL14.EGL_STENCIL_SIZE, 0,
                EGL14.EGL_RENDERABLE_TYPE, EGLExt.EGL_OPENGL_ES3_BIT_KHR,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
                EGL14.EGL_NONE
            )

            // 4. 根据配置来选择图形所用的度
            val configAvailable = chooseConfig(env)
            // chooseConfig matches the attribute list built above. It asks for RGBA sizes taken
            // from pixelConfig, no depth or stencil bits, ES3 renderability and pbuffer support.
            if (!configAvailable) {
                Logger2.info(
                    "UiPhyPipeline",
                    null,
                    ConfigChooseFailedMessage(pixelConfig)
                )
                destroyEglEnvironment(env)
                return null
            } else {
                Logger2.warn(
                    "UiPhyPipeline",
                    null,
                    ConfigChosenMessage(pixelConfig)
                )
            }
        }
        // Create surface 创建渲染用的缓冲区
        run {
            // The pbuffer is requested with width 0 and height 0. describeError's
            // EGL_BAD_ATTRIBUTE text refers to a config that rejects this size.
            env.surfaceAttributes = intArrayOf(
                EGL14.EGL_WIDTH, 0,
                EGL14.EGL_HEIGHT, 0,
                EGL14.EGL_NONE
            )
            env.surface = EGL14.eglCreatePbufferSurface(
                env.display, env.config,
                env.surfaceAttributes, 0
            )
            // EGL_NO_SURFACE means creation failed. The reason is read from eglGetError and the
            // partly built environment is released.
            if (env.surface == EGL14.EGL_NO_SURFACE) {
                Logger2.info("UiPhyPipeline", null) {
                    "[createEglEnvironment] EGL pixel buffer surface cannot be created, " +
                            "because ${describeError(EGL14.eglGetError())}"
                }
                destroyEglEnvironment(env)
                return null
            } else {
                Logger2.info("UiPhyPipeline", null, PbufferCreatedMessage)
            }
        }
        // Create context
        run {
            env.contextAttributes = intArrayOf(
                EGL14.EGL_CONTEXT_CLIENT_VERSION, 3,
                EGL14.EGL_NONE
            )
            // sharedContext defaults to EGL_NO_CONTEXT, so this context shares objects with none.
            // Client version 3 matches the ES3 bit requested in the config.
            env.context = EGL14.eglCreateContext(
                env.display, env.config, env.sharedContext,
                env.contextAttributes, 0
            )
        }
        // The eglCreateContext result is not checked on its own; EGL_NO_CONTEXT is caught here
        // instead, and a failed environment is released before null is returned.
        if (!verifyEglEnvironment(env)) {
            destroyEglEnvironment(env)
            return null
        }
        return env
    }

    /**
     * 对于 [env] 中的 [EglEnvironment.configAttributes], 选择设备支持的渲染配置,
     * 必须是非 0 个
     */
    private fun chooseConfig(env: EglEnvironment): Boolean {
        // EGL's two-call pattern is used here. The first call passes a null array to learn how
        // many configs match, and the second fills an array of exactly that size. For example, a
        // count of 3 gives a 3-slot array, and configs[0] is used.
        val configCount = intArrayOf(0)
        EGL14.eglChooseConfig(
            env.display,
            env.configAttributes, 0,
            null, 0, Int.MAX_VALUE,
            configCount, 0
        )
        val configs = arrayOfNulls<EGLConfig>(configCount[0])
        EGL14.eglChooseConfig(
            env.display,
            env.configAttributes, 0,
            configs, 0, configs.size,
            configCount, 0
        )
        Logger2.debug("UiPhyPipeline", null, ConfigCountMessage(configs))
        // With zero matches the array is empty, so config becomes null and the method returns
        // false.
        env.config = configs.firstOrNull()
        return configCount[0] > 0
    }

    /**
     * 最终确认 EGL环境是否都已齐全了
     */
    private fun verifyEglEnvironment(env: EglEnvironment): Boolean {
        // Each when branch yields a message, or null when all three handles exist. A message is
        // logged and turned into false by let, while null falls through the elvis operator to
        // true.
        return when {
            env.display == EGL14.EGL_NO_DISPLAY -> NoDisplayCheckMessage
            env.surface == EGL14.EGL_NO_SURFACE -> NoSurfaceCheckMessage
            env.context == EGL14.EGL_NO_CONTEXT -> NoContextCheckMessage
            else -> null
        }?.apply {
            Logger2.info("UiPhyPipeline", null, this)
        }?.let { false } ?: true
    }

    /**
     * 销毁所有的 EGL相关的环境变量
     */
    private fun destroyEglEnvironment(env: EglEnvironment) {
        val thisId = Thread.currentThread().id
        // A mismatch is only logged; teardown still goes ahead. Calls from createEglEnvironment
        // always take this branch, because renderThread is set only in bindRenderThread.
        if (env.renderThread == null || thisId != env.renderThread?.id) {
            Logger2.error("UiPhyPipeline", null, NotEglThreadMessage)
        }
        if (env.display != EGL14.EGL_NO_DISPLAY) {
            // The surface and context are unbound from the current thread before they are
            // destroyed.
            EGL14.eglMakeCurrent(
                env.display,
                EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE,
                EGL14.EGL_NO_CONTEXT
            )
            Logger2.warn("UiPhyPipeline", null, RenderThreadUnboundMessage)
            if (env.surface != EGL14.EGL_NO_SURFACE) {
                EGL14.eglDestroySurface(env.display, env.surface)
                Logger2.warn("UiPhyPipeline", null, SurfaceDestroyedMessage)
            }
            if (env.context != EGL14.EGL_NO_CONTEXT) {
                EGL14.eglDestroyContext(env.display, env.context)
                Logger2.warn("UiPhyPipeline", null, ContextDestroyedMessage)
            }
            // Every EGL call is skipped when display is EGL_NO_DISPLAY, because each of them needs
            // a display.
            EGL14.eglTerminate(env.display)
            Logger2.warn("UiPhyPipeline", null, EglShutDownMessage)
        }
        // Resetting the handles means a repeated call finds EGL_NO_DISPLAY and makes no EGL calls.
        env.display = EGL14.EGL_NO_DISPLAY
        env.surface = EGL14.EGL_NO_SURFACE
        env.context = EGL14.EGL_NO_CONTEXT
        Logger2.warn("UiPhyPipeline", null, EnvClearedMessage)
    }

    /**
     * 将 EGL 错误码转换为可读的原因
     */
    private fun describeError(code: Int): String {
        // Maps a few EGL error codes to text for log messages. Any other code is shown as "unknown
        // reason(code)".
        return when (code) {
            EGL14.EGL_SUCCESS -> "success"
            EGL14.EGL_BAD_MATCH -> "EGLSurface, EGLConfig and local window system are incompatible"
            EGL14.EGL_BAD_ALLOC -> "no enough Graphic memory"
            EGL14.EGL_BAD_ATTRIBUTE -> "EGLConfig is invalid, guess it doesn't support 0x0 size"
            else -> "unknown reason($code)"
        }
    }

    /**
     * EGL 环境变量
     */
    data class EglEnvironment constructor(
        /**
         * 显示设备
         */
        var display: EGLDisplay = EGL14.EGL_NO_DISPLAY,
        /**
         * 绑定的渲染空间, eg. form [display] with [surfaceAttributes]
         */
        var surface: EGLSurface = EGL14.EGL_NO_SURFACE,
        /**
         * 主要的渲染环境, 以 [display] 和 [config] 的规则创建的一种特定渲染的环境
         */
        var context: EGLContext = EGL14.EGL_NO_CONTEXT,
        /**
         * 设备的渲染支持环境
         */
        val sharedContext: EGLContext = EGL14.EGL_NO_CONTEXT,
        /**
         * 图形运算配置, 此处证明版本为GLES3.0, 会在渲染的 [Thread] 线程中被进一步使用
         */
        var config: EGLConfig? = null,
        /**
         * [config] 的配置信息
         */
        var configAttributes: IntArray = intArrayOf(),
        /**
         * [surface] 的配置信息
         */
        var surfaceAttributes: IntArray = intArrayOf(),
        /**
         * [context] 的配置信息
         */
        var contextAttributes: IntArray = intArrayOf(),
        /**
         * 版本号
         */
        val eglVersion: IntArray = IntArray(2),
        /**
         * See [EGL14.eglMakeCurrent].
         */
        var renderThread: Thread? = null
    )

    private companion object {
        /**
         * Shared by every pipeline instance; getAndIncrement gives each default render thread a
         * distinct number, starting at 0.
         */
        private var threadCounter = AtomicInteger(0)

        /**
         * 生成唯一的渲染线程名
         */
        private fun generateName() = "UiPhyPipeline-${threadCounter.getAndIncrement()}"
    }

    // Each message class or object implements () -> String and is passed to Logger2 instead of a
    // built string. This one and EglDestroyingLoggerName read the pipeline's Stopwatch summary
    // after a callback finishes.
    private class EglCreatedLoggerName(private val pipeline: UiPhyPipeline) : () -> String {
        override fun invoke(): String = pipeline.logger.summary()
    }

    private class EglDestroyingLoggerName(private val pipeline: UiPhyPipeline) : () -> String {
        override fun invoke(): String = pipeline.logger.summary()
    }

    // Reports the size of the filled array, which equals the count from the first eglChooseConfig
    // call.
    private class ConfigCountMessage(private val configs: Array<EGLConfig?>) : () -> String {
        override fun invoke(): String =
            "[chooseConfig] ${configs.size} configs matched, pick first one to use"
    }

    // Reads eglVersion from the environment, which eglInitialize has already filled by the time
    // this message is logged.
    private class EglVersionMessage(private val env: EglEnvironment) : () -> String {
        override fun invoke(): String {
            return "[createEglEnvironment] EGL v${env.eglVersion[0]}.${env.eglVersion[1]} is initialized"
        }
    }

    // Uses the Bitmap.Config enum name, such as ARGB_8888, so the log shows which pixel format was
    // matched.
    private class ConfigChosenMessage(private val config: Bitmap.Config) : () -> String {
        override fun invoke(): String =
            "[createEglEnvironment] EGL config has chosen " +
                    "for ${config.name} in OpenGLES3.0"
    }

    private class ConfigChooseFailedMessage(private val config: Bitmap.Config) : () -> String {
        override fun invoke(): String =
            "[createEglEnvironment] EGL config choose failed! " +
                    "no matched config for ${config.name} in OpenGLES3.0"
    }

    // Objects hold fixed text; classes are used where the message needs a value such as the
    // environment, the configs or the pixel format.
    private object InitLogMessage : () -> String {
        override fun invoke(): String = "[<init>]"
    }

    private object StartLogMessage : () -> String {
        override fun invoke(): String = "[start]"
    }

    private object NoDisplayBindMessage : () -> String {
        override fun invoke(): String = "[bindRenderThread] No EGLDisplay! Cannot bind to render thread"
    }

    private object NoSurfaceBindMessage : () -> String {
        override fun invoke(): String = "[bindRenderThread] No EGLSurface! Cannot bind to render thread"
    }

    private object NoContextBindMessage : () -> String {
        override fun invoke(): String = "[bindRenderThread] No EGLContext! Cannot bind to render thread"
    }

    private object BindSuccessMessage : () -> String {
        override fun invoke(): String = "[bindRenderThread] Made EGL context at current thread"
    }

    private object BindFailedMessage : () -> String {
        override fun invoke(): String = "[bindRenderThread] Make EGL context at current thread failed"
    }

    private object NoDisplayCheckMessage : () -> String {
        override fun invoke(): String = "[createEglEnvironment] EGL environment final check: No EGLDisplay!"
    }

    private object NoSurfaceCheckMessage : () -> String {
        override fun invoke(): String = "[createEglEnvironment] EGL environment final check: No EGLSurface!"
    }

    private object NoContextCheckMessage : () -> String {
        override fun invoke(): String = "[createEglEnvironment] EGL environment final check: No EGLContext!"
    }

    private object EglInitFailedMessage : () -> String {
        override fun invoke(): String = "[createEglEnvironment] EGL initialize failed!"
    }

    private object PbufferCreatedMessage : () -> String {
        override fun invoke(): String = "[createEglEnvironment] EGL pixel buffer surface created"
    }

    private object TaskFailedMessage : () -> String {
        /**
         * TaskFailedMessage and CreateEnvFailedMessage carry the tag [createPipelineEnv], although
         * they are logged from runRenderLoop.
         */
        override fun invoke(): String = "[createPipelineEnv] task run failed"
    }

    private object CreateEnvFailedMessage : () -> String {
        override fun invoke(): String = "[createPipelineEnv] failed to createEglEnvironment, check egl env"
    }

    private object NotEglThreadMessage : () -> String {
        /**
         * Logged from destroyEglEnvironment when renderThread is null or differs from the calling
         * thread.
         */
        override fun invoke(): String = "[destroyEglEnvironment] Current thread is not the EGL creating thread, it might cause some problems"
    }

    private object RenderThreadUnboundMessage : () -> String {
        override fun invoke(): String = "[destroyEglEnvironment] EGL render thread unbound"
    }

    private object SurfaceDestroyedMessage : () -> String {
        override fun invoke(): String = "[destroyEglEnvironment] EGLSurface destroyed"
    }

    private object ContextDestroyedMessage : () -> String {
        override fun invoke(): String = "[destroyEglEnvironment] EGLContext destroyed"
    }

    private object EglShutDownMessage : () -> String {
        override fun invoke(): String = "[destroyEglEnvironment] EGL shut down"
    }

    private object EnvClearedMessage : () -> String {
        /**
         * Logged after the three handles have been reset, whether or not any EGL object existed.
         */
        override fun invoke(): String = "[destroyEglEnvironment] EGL environment all cleared"
    }
}
