package app.render5

import android.content.Context
import android.graphics.SurfaceTexture
import android.opengl.EGLSurface
import android.os.Handler
import android.os.Looper
import android.os.Trace
import android.util.Log
import android.view.Surface
import app.display.DebugLog
import app.display.GlUtil
import app.surface.SurfaceHost
import media.texture.FrameSource
import media.texture.TextureFrame
import media.texture.TextureFrameCache

/**
 * BufferedFrameRenderer that delegates all GL operations to a backing COEEngine thread.
 *
 * - No dedicated GL thread (uses provided COEEngine)
 * - All GL calls are posted to COEEngine
 * - Buffered frame rendering is handled via SyncFrameState (producer/consumer mechanism)
 */
@Suppress("DEPRECATION")
class GlObjectPool private constructor(
    d: BufferedFrameRenderer.Builder,
    private val glExecutor: SurfaceHost,
) : BufferedFrameRenderer(d) {

    // Latest frame held for rendering, released once a newer frame replaces it
    @Volatile
    private var previousTargetFrame: TextureFrameCache.CachedTextureFrame? = null

    // Cleanup task handler for texture pool cleaning
    private var cleanupTask: Runnable? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    companion object {}

    init {
        Log.i("COEEngineRenderer", "COEEngineRenderer initialized, delegating GL operations to COEEngine thread")
    }

    /**
     * OVERRIDDEN: No-op in COEEngine version.
     * COEEngine thread is managed by COEEngine.
     */
    override fun startGlThread() {
        // Do nothing - COEEngine thread is managed by COEEngine
    }

    /**
     * OVERRIDDEN: No-op in COEEngine version.
     * COEEngine thread is managed by COEEngine.
     */
    override fun quitGlThread() {
        // Do nothing - COEEngine thread is managed by COEEngine
    }

    /**
     * OVERRIDDEN: Post frame to COEEngine instead of local GL thread.
     */
    override fun postFrameToGl(surfaceTexture: SurfaceTexture) {
        // updateTexImage must run on the thread whose EGL context owns the external texture, so
        // the whole body is posted to the host.
        glExecutor.post {
            try {
                // Frames that arrive before setupGlResources has finished are skipped.
                // updateTexImage is not called for them.
                if (!glInitialized.get()) {
                    Log.w("BufferedFrameRenderer", "GL resources not initialized, skipping frame")
                    return@post
                }

                Trace.beginSection("processAvailableFrame")
                DebugLog.info("COEEngineRenderer", "processAvailableFrame")
                // Update SurfaceTexture and cache the frame on COEEngine
                surfaceTexture.updateTexImage()
                // getTransformMatrix fills a 4x4 column-major matrix, which needs exactly 16
                // floats.
                val transformMatrix = FloatArray(16)
                surfaceTexture.getTransformMatrix(transformMatrix)
                val timestamp = surfaceTexture.timestamp

                // Initialize texture cache if needed
                if (!textureCacheReady.get()) {
                    // The cache is sized lazily on the first frame from textureSize. If initialize
                    // throws, the flag stays false, this frame is dropped, and the next frame
                    // tries again.
                    try {
                        val (width, height) = textureSize
                        textureCache.initialize(width, height)
                        textureCacheReady.set(true)
                        Log.d("BufferedFrameRenderer", "Texture cache initialized with ${width}x$height")
                    } catch (e: Exception) {
                        Log.e("BufferedFrameRenderer", "Failed to initialize texture cache", e)
                        Trace.endSection()
                        return@post
                    }
                }

                // Cache the frame
                val cachedFrame = textureCache.cacheFrame(
                    surfaceTexture,
                    textureId,
                    transformMatrix,
                    timestamp
                )

                framesReceived.incrementAndGet()

                // Apply timing filter (frame rate manager)
                val tsUs = System.nanoTime() / 1000
                if (timingFilter.shouldDropFrame(cachedFrame, tsUs)) {
                    framesDropped.incrementAndGet()
                    // A dropped frame must go back to the cache, or its slot is never reused.
                    textureCache.releaseFrame(cachedFrame)
                    frameListener?.onFrameError(cachedFrame, "timing_evaluation")
                    Trace.endSection()
                    return@post
                }

                // Add to producer/consumer queue for buffered rendering
                val success = frameQueue.offerFrame(cachedFrame, timestamp)

                if (!success) {
                    framesDropped.incrementAndGet()
                    // offerFrame returning false means the queue did not take the frame. Ownership
                    // stays here, so it is returned to the cache.
                    textureCache.releaseFrame(cachedFrame)
                    frameListener?.onFrameError(cachedFrame, "buffer_full")
                }
                Trace.endSection()
            } catch (e: Exception) {
                Log.e("BufferedFrameRenderer", "Error processing available frame", e)
                Trace.endSection()
                return@post
            }
        }
    }

    /**
     * OVERRIDDEN: Process vsync frame with COEEngine-aware rendering.
     * All GL operations are posted to COEEngine thread.
     */
    override fun processVsyncFrame(vsyncTimeNs: Long) {
        // Guard: check if still running before processing
        if (!running.get()) return

        // Verify we are on the main thread
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // This only logs. Processing continues even when called off the main thread.
            DebugLog.v("BufferedFrameRenderer", "processVsyncFrame executing on MAIN thread ✓")
        } else {
            DebugLog.w("BufferedFrameRenderer", "processVsyncFrame executing on WRONG thread: ${Thread.currentThread().name}")
        }

        Trace.beginSection("processVsyncFrame(vsyncTimeNs=$vsyncTimeNs)")
        try {
            // Select the appropriate frame based on vsync timestamp from the queue
            val frameSelectionResult = frameQueue.selectFrame(vsyncTimeNs)

            // If no suitable frame is available yet, wait for the next vsync
            if (!frameSelectionResult.hasFrame()) {
                DebugLog.v("BufferedFrameRenderer", "No suitable frame for vsync time ${vsyncTimeNs}ns, waiting for next vsync")
                // Track empty vsync for auto-stop detection
                val currentCount = emptyVsyncCount.incrementAndGet()
                Log.i("COEEngineRenderer", "emptyCount: $currentCount")
                // The counter is reset only when a frame is found, so this triggers after 50
                // vsyncs in a row with no frame. At 60 Hz that is about 50 / 60 ≈ 0.83 s without
                // input.
                if (currentCount >= 50 && running.get()) {
                    DebugLog.info("COEEngineRenderer", "Auto-stopping: $currentCount consecutive vsyncs without valid frames")
                    stopRendering()
                }
                return
            }

            // Reset counter when we successfully get a valid frame
            emptyVsyncCount.set(0)

            val cachedFrame = frameSelectionResult.frame
            val droppedFrames = frameSelectionResult.droppedFrames
            val presentationTime = frameSelectionResult.presentationTime

            // Handle dropped frames (including outdated frames)
            if (droppedFrames.isNotEmpty()) {
                DebugLog.d("BufferedFrameRenderer", "Dropped ${droppedFrames.size} old frames for vsync time ${vsyncTimeNs}ns")
                droppedFrames.forEach { frame ->
                    if (frame is TextureFrameCache.CachedTextureFrame) {
                        // Release frame to cache asynchronously on COEEngine
                        glExecutor.post {
                            textureCache.releaseFrame(frame)
                        }
                    }
                    frameListener?.onFrameError(frame, "vsync_timing_outdated")
                }
            }


            // Hold the new frame as the latest, release the previous one
            // Since COEEngineRenderer has glExecutor, we can safely post to GL thread
            if (cachedFrame is TextureFrameCache.CachedTextureFrame) {
                previousTargetFrame?.let { prevFrame ->
                    glExecutor.post {
                        textureCache.releaseFrame(prevFrame)
                        DebugLog.v("COEEngineRenderer", "Released previous frame, holding new frame as latest")
                    }
                }
                // The frame just selected stays out of the cache until a newer frame replaces it
                // or releaseGlResourcesAsync runs. The posted release above captured the old
                // reference, so overwriting the field here does not change which frame that post
                // returns.
                previousTargetFrame = cachedFrame
            }

            // Render the selected frame with proper timing
            consumeCachedFrame(cachedFrame!!, presentationTime)
        } finally {
            Trace.endSection()
        }
    }


    /**
     * OVERRIDDEN: Consume frame directly on COEEngine thread
     */
    override fun consumeCachedFrame(cachedFrame: TextureFrame, timestampNs: Long) {
        Trace.beginSection("consumeCachedFrame(pts=${cachedFrame.ptsUs})")
        DebugLog.info("COEEngineRenderer", "consumeCachedFrame pts: ${cachedFrame.ptsUs}, texId: ${cachedFrame.textureId}")
        framesConsumed.incrementAndGet()

        // Post GL rendering to COEEngine asynchronously
        glExecutor.post {
            Trace.beginSection("GL_renderTexture")
            try {
                val sync = syncManager
                if (syncEnabled && sync != null) {
                    Trace.beginSection("GL_waitForSync")
                    // This blocks the host thread for up to syncTimeoutMs. On timeout it only logs
                    // and rendering carries on.
                    val syncComplete = sync.waitForSync(syncTimeoutMs)
                    Trace.endSection()

                    if (!syncComplete) {
                        DebugLog.w("COEEngineRenderer", "SyncFrameState timeout on GL thread, stats: ${sync.getStats()}")
                    }
                }
            } catch (e: Exception) {
                Log.e("BufferedFrameRenderer", "Error in async texture rendering", e)
            } finally {
                Trace.endSection()
            }
        }

        // Notify listener immediately
        frameListener?.onFrameAvailable(cachedFrame)

        // Notify SyncFrameState that a frame has been produced and consumed
        glExecutor.post {
            Trace.beginSection("GL_notifyFrameProduced")
            try {
                val sync = syncManager
                if (syncEnabled && sync != null) {
                    sync.notifyFrameProduced()
                }
            } catch (e: Exception) {
                Log.e("BufferedFrameRenderer", "Error in async texture rendering", e)
            } finally {
                Trace.endSection()
            }
        }
        Trace.endSection()
    }

    /**
     * OVERRIDDEN: No-op in COEEngine version.
     */
    override fun setupGlResourcesAsync(cacheSize: Int, preserveFrameOrder: Boolean) {
        // No-op: the builder posts setupGlResources() to the COEEngine thread
    }

    /**
     * OVERRIDDEN: Setup GL resources synchronously on the calling (COEEngine) thread.
     */
    override fun setupGlResources(cacheSize: Int, preserveFrameOrder: Boolean) {
        try {
            // Create texture cache on COEEngine
            try {
                textureCache = TextureFrameCache(cacheSize, preserveFrameOrder)
                Log.d("BufferedFrameRenderer", "Texture frame cache created successfully")
            } catch (e: GlUtil.GlException) {
                Log.e("BufferedFrameRenderer", "Failed to create texture frame cache", e)
                throw RuntimeException("Failed to create texture frame cache", e)
            }

            // Create external OES texture
            textureId = GlUtil.createExternalTexture()
            GlUtil.checkGlError("createExternalTexture")

            // Create SurfaceTexture with the texture ID
            surfaceTexture = SurfaceTexture(textureId).apply {
                // This object receives onFrameAvailable for frames written into the Surface.
                setOnFrameAvailableListener(this@GlObjectPool)
            }

            surface = Surface(surfaceTexture)

            Log.d("BufferedFrameRenderer", "GL resources setup completed with texture ID: $textureId")
            // The flag is set only after the texture, SurfaceTexture and Surface all exist, so
            // postFrameToGl never sees a partly built setup. On any failure it is cleared, the
            // listener gets onError, and the exception is rethrown to the host.
            glInitialized.set(true)
            surfaceListener?.onSurfaceReady(surface)

        } catch (e: Exception) {
            Log.e("BufferedFrameRenderer", "Failed to setup GL resources", e)
            glInitialized.set(false)
            surfaceListener?.onError(e)
            throw RuntimeException("Failed to setup GL resources", e)
        }
    }


    /**
     * OVERRIDDEN: Queue release of GL resources on COEEngine thread.
     */
    override fun releaseGlResourcesAsync() {
        // The held frame is returned before textureCache.release(), so it goes back into a cache
        // that still exists.
        glExecutor.queueEvent {
            try {
                // Release the previous target frame
                previousTargetFrame?.let { frame ->
                    textureCache.releaseFrame(frame)
                    previousTargetFrame = null
                    Log.d("COEEngineRenderer", "Released previousTargetFrame during final cleanup")
                }
                surfaceTexture?.release()
                surface?.release()
                // Texture name 0 is reserved in GL and never refers to a created texture, so it is
                // not deleted.
                if (textureId != 0) {
                    GlUtil.deleteTexture(textureId)
                }
                textureCache.release()
            } catch (e: Exception) {
                System.err.println("Error during GL resource cleanup: ${e.message}")
            }
        }
    }

    /**
     * OVERRIDDEN: Not supported, the engine consumes the surface itself.
     */
    override fun setSurfaceAsync(surface: Surface) {
        // This renderer has no window surface of its own. Output is drawn by the engine, so every
        // window-surface entry point throws.
        throw IllegalArgumentException("COEEngineRenderer do not support isolate window surface consume, must consume by engine itself\n")
    }

    override fun makeCurrent(surface: EGLSurface?): Boolean {
        throw IllegalArgumentException("COEEngineRenderer do not support isolate window surface consume, must consume by engine itself\n")
    }

    override fun swapBuffersWithTimestamp(
        surface: EGLSurface?,
        timestampNs: Long
    ): Boolean {
        throw IllegalArgumentException("COEEngineRenderer do not support isolate window surface consume, must consume by engine itself\n")
    }

    override fun swapBuffers(surface: EGLSurface?): Boolean {
        throw IllegalArgumentException("COEEngineRenderer do not support isolate window surface consume, must consume by engine itself\n")
    }

    override fun destroyWindowSurface(
        surface: EGLSurface?,
        runnable: Runnable?
    ) {
        throw IllegalArgumentException("COEEngineRenderer do not support isolate window surface consume, must consume by engine itself\n")
    }

    /**
     * Start periodic texture pool cleanup task on COEEngine.
     * Schedules cleanup every 3 seconds and removes idle textures.
     */
    override fun startTexturePoolCleanup() {
        // Starts only once. A second call while cleanupRunnable is set does not schedule a
        // parallel loop.
        if (cleanupRunnable == null) {
            val cleanupTask = object : Runnable {
                override fun run() {
                    // Double-check guard at the start of the task
                    if (running.get() && !released.get()) {
                        try {
                            val cache = textureCache
                            if (cache != null) {
                                val cleanedCount = cache.capacity
                                if (cleanedCount > 0) {
                                    DebugLog.perf("BufferedFrameRenderer", "Cleaned up $cleanedCount idle GPU textures")
                                }
                            }
                        } catch (e: Exception) {
                            DebugLog.errorWithCause("BufferedFrameRenderer", "Error during texture pool cleanup", e)
                        }

                        // Check again before scheduling the next task
                        if (running.get() && !released.get()) {
                            this@GlObjectPool.cleanupTask = Runnable {
                                glExecutor.post(this)
                            }
                            // Each run puts a new main-handler wrapper into cleanupTask, so
                            // stopTexturePoolCleanup removes whichever delayed callback is
                            // currently pending. Every cycle waits 3000 ms on the main thread,
                            // then hops to the host thread.
                            mainHandler.postDelayed(this@GlObjectPool.cleanupTask!!, 3000L)
                        }
                    }
                }
            }

            this.cleanupRunnable = cleanupTask

            // Start initial cleanup task via main handler
            this.cleanupTask = Runnable {
                glExecutor.post(this@GlObjectPool.cleanupRunnable)
            }
            mainHandler.postDelayed(this.cleanupTask!!, 3000L)
            Log.d("BufferedFrameRenderer", "Texture pool cleanup task started")
        }
    }

    /**
     * Stop periodic texture pool cleanup task.
     */
    override fun stopTexturePoolCleanup() {
        // This removes only the callback still waiting on the main handler. A run already posted
        // to glExecutor still executes and checks running and released itself.
        cleanupTask?.let { mainHandler.removeCallbacks(it) }
        cleanupTask = null
        cleanupRunnable = null
        Log.d("BufferedFrameRenderer", "Texture pool cleanup task stopped")
    }

    /**
     * OVERRIDDEN: Process texture pool cleanup on COEEngine thread.
     */
    override fun cleanupTexturePoolAsync() {
        // Use glExecutor to ensure this runs on COEEngine thread
        glExecutor.post {
            try {
                textureCache.countSince(0L)
            } catch (e: GlUtil.GlException) {
                Log.e("COEEngineRenderer", "doTexturePoolCleanup failed: $e")
            }
        }
    }


    /**
     * OVERRIDDEN: Update SurfaceTexture on COEEngine thread.
     */
    override fun updateTexImageAsync(surfaceTexture: SurfaceTexture) {
        glExecutor.post {
            surfaceTexture.updateTexImage()
        }
    }

    override fun release() {
        super.release()
    }

    /**
     * Builder for COEEngine-aware BufferedFrameRenderer.
     */
    class Builder : FrameSource.FrameSourceBuilder {
        private var context: Context? = null
        private var glExecutor: SurfaceHost? = null
        /**
         * Defaults: 8 cache slots, 1080x2400 texture, 50 ms sync timeout.
         */
        private var cacheSize: Int = 8
        private var textureSize: IntArray = intArrayOf(1080, 2400)
        private var delayFactor: Float = 0.0F
        private var refreshRate: Float = 60.0F
        private var enableFrameRateManager: Boolean = false
        private var preserveFrameOrder: Boolean = false
        private var useVsync: Boolean = true
        private var vsyncMode: FrameSource.PacingMode = FrameSource.PacingMode.VSYNC_ALIGNED
        private var performanceMode: FrameSource.PerformanceMode = FrameSource.PerformanceMode.BALANCED
        private var syncEnabled: Boolean = false
        private var syncTimeoutMs: Long = 50
        private var tag: String = "COEEngineRenderer"

        fun setContext(context: Context): Builder {
            this.context = context
            return this
        }

        fun setHost(host: SurfaceHost?): Builder {
            this.glExecutor = host
            return this
        }

        override fun setBufferSize(bufferSize: Int): Builder {
            this.cacheSize = bufferSize
            return this
        }

        fun setResolution(width: Int, height: Int): Builder {
            // This writes into the builder's own array. The values are copied into the renderer
            // builder only when build() runs.
            textureSize[0] = width
            textureSize[1] = height
            return this
        }

        /**
         * This flag decides whether build() passes setCacheFlag, setSyncTimeoutMs and setTag at
         * all.
         */
        override fun setCacheEnabled(cache: Boolean): Builder {
            this.enableFrameRateManager = cache
            return this
        }

        /**
         * This stores into syncEnabled, which gates waitForSync and notifyFrameProduced on the
         * host thread.
         */
        override fun setDropLate(dropLate: Boolean): Builder {
            this.syncEnabled = dropLate
            return this
        }

        /**
         * This stores into useVsync.
         */
        override fun setAutoStart(autoStart: Boolean): Builder {
            this.useVsync = autoStart
            return this
        }

        override fun setLabel(label: String): Builder {
            this.tag = label
            return this
        }

        override fun setPacingMode(pacingMode: FrameSource.PacingMode): Builder {
            this.vsyncMode = pacingMode
            return this
        }

        override fun setTimeoutMs(timeoutMs: Long): Builder {
            this.syncTimeoutMs = timeoutMs
            return this
        }

        override fun build(): FrameSource {
            if (context == null) throw IllegalArgumentException("Context is required for COEEngineRenderer")
            if (glExecutor == null) throw IllegalArgumentException("COEEngine is required for COEEngineRenderer")

            // Without enableFrameRateManager, syncTimeoutMs and tag are not passed on. The
            // renderer builder's own values apply.
            val builder = BufferedFrameRenderer.Builder()
                .setContext(context!!)
                .setCacheSize(cacheSize)
                .setTextureSize(textureSize[0], textureSize[1])
                .setUseVsync(useVsync)
                .setDelayFactor(delayFactor)
                .setVsyncMode(vsyncMode)
                .setSyncEnabled(syncEnabled)
                .let { if (enableFrameRateManager) it
                        .setCacheFlag(true)
                        .setSyncTimeoutMs(syncTimeoutMs)
                        .setTag(tag) else it
                    }

            // The object is returned before GL setup has run on the host. Callers must wait for
            // surfaceListener.onSurfaceReady before using the Surface.
            val surfaceFrameSource = GlObjectPool(builder, glExecutor!!)
            // Setup GL resources asynchronously on COEEngine thread
            glExecutor!!.post {
                surfaceFrameSource.setupGlResources(cacheSize, preserveFrameOrder)
            }
            return surfaceFrameSource
        }

    }

}
