/*
 * Takes frames that a producer writes into an input Surface, keeps them as pooled textures, and
 * draws them onto an output window surface, paced either by vsync or by a fixed-rate loop. All EGL
 * and GL work runs on a dedicated GL HandlerThread. Each frame-available callback posts a task
 * there that latches the image, stores it in a TextureFrameCache, filters it by timing and offers
 * it to a FrameQueue. On each vsync, which FrameClock delivers on the main thread, or on each tick
 * of the fixed-rate loop on the GL thread, a fitting queued frame is picked, and both its render
 * and the later release of its texture are posted back to the GL thread. The threads share state
 * through atomics and volatile fields, and start, stopRendering and release use compare-and-set so
 * each transition runs once.
 */
package app.render5;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.EGLSurface;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Trace;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import app.display.DebugLog;
import app.display.DisplayUtils;
import app.display.GlUtil;
import app.display.ProactiveRefreshRateDetector;
import egl.EglSurfaceManager;
import media.texture.FrameListener;
import media.texture.FrameSource;
import media.texture.TextureFrame;
import media.texture.TextureFrameCache;
import render.FrameQueue;
import texture.sync.FrameSync;
import timing.FrameClock;
import timing.TimingFilter;

/**
 * 带缓冲的帧渲染器 - 实现 FrameSource 接口
 *
 * 1. 使用 FrameQueue 管理帧缓冲
 * 2. FrameListener 接口，提供帧处理回调
 * 3. 性能统计
 * 4. 构建者模式控制渲染行为和缓冲策略
 */
public class BufferedFrameRenderer implements SurfaceTexture.OnFrameAvailableListener,  FrameSource {
    
    // 帧缓冲队列
    protected final FrameQueue frameQueue;
    
    /**
     * Created first in the constructor, because eglHelper and every posted GL task depend on
     * glHandler existing.
     */
    protected HandlerThread glThread;
    protected Handler glHandler;
    private final Context context;
    private final float frameRate;
    private final int cacheSize;
    /**
     * Bound to glHandler, so its EGL context is meant to be current only on the GL thread.
     */
    protected final EglSurfaceManager eglHelper;
    protected android.graphics.SurfaceTexture surfaceTexture;
    protected Surface surface;
    private android.opengl.EGLSurface windowSurface;
    /** The Surface handed to createWindowSurface; released when replaced or at GL teardown. */
    private Surface outputSurface;
    /**
     * Volatile because it is assigned on the GL thread during setup, while the main thread reads
     * it in the cleanup task; it stays null until setupGlResources runs.
     */
    protected volatile TextureFrameCache textureCache;

    /**
     * Width and height used to size the cache on the first frame; this is the same array object
     * the Builder held.
     */
    protected int[] textureSize;

    /**
     * External OES texture that the input SurfaceTexture writes into; every cached frame is taken
     * from it.
     */
    protected int textureId;

    protected GlUtil.SimpleRenderProgram renderProgram;
    private final boolean useVsync;
    /**
     * Stored from the Builder; none of the code here reads it after construction.
     */
    private final PacingMode vsyncMode;
    private final boolean cacheFlag;

    // Builder 模式引入的控制字段
    private final float delayFactor;
    private final boolean useTimestampSwap;
    /** Delay in ms of the last posted render; frame releases are posted with the same delay. */
    private volatile long renderDelayMs;

    protected FrameListener frameListener;
    protected volatile SurfaceCallback surfaceListener;
    /** Set when the input surface goes to the callback, from the GL setup or setCallback, whichever runs second. */
    private final AtomicBoolean surfaceReadySent = new AtomicBoolean(false);
    /**
     * True between a successful start and the next stopRendering; both the vsync path and the
     * fixed-rate path do nothing while it is false.
     */
    protected final AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Flipped once by release; after that the cleanup task and fixed-rate frames stop.
     */
    protected final AtomicBoolean released = new AtomicBoolean(false);
    protected final FrameClock vsyncScheduler;
    protected final TimingFilter timingFilter;
    /**
     * Set only at the very end of setupGlResources, so frames that arrive during setup are
     * skipped.
     */
    protected final AtomicBoolean glInitialized = new AtomicBoolean(false);
    /**
     * Set on the first processed frame, once textureCache.initialize has succeeded; a failure
     * leaves it false and the next frame tries again.
     */
    protected final AtomicBoolean textureCacheReady = new AtomicBoolean(false);
    
    // Surface尺寸跟踪
    private int surfaceWidth = 1;
    /**
     * Both start at 1 and return to 1 when the window surface is replaced, so the viewport is
     * never zero-sized.
     */
    private int surfaceHeight = 1;
    
    // 统计信息
    protected final AtomicLong framesReceived = new AtomicLong(0);
    /**
     * Counts frames handed to rendering on either path, whether or not the draw later succeeds.
     */
    protected final AtomicLong framesConsumed = new AtomicLong(0);
    protected final AtomicLong framesDropped = new AtomicLong(0);

    // 同步帧状态管理
    protected final boolean syncEnabled;
    /**
     * Maximum time the GL thread waits in FrameSync.waitForFrame before it draws anyway.
     */
    protected final long syncTimeoutMs;
    protected FrameSync syncManager;

    // 延迟启动相关字段
    protected final AtomicBoolean pendingStart = new AtomicBoolean(false);
    /**
     * Read by start only when pendingStart is set.
     */
    protected SurfaceTexture pendingTexture = null;

    // 空vsync计数器 → 控制自动stop
    protected final AtomicInteger emptyVsyncCount = new AtomicInteger(0);

    // 极限硬执行模式帧调度器
    private Handler frameHandler;
    /**
     * Reposts itself to frameHandler on each tick; it is null whenever the loop is stopped.
     */
    private Runnable frameRunnable;
    /**
     * Keeps the fixed-rate loop from being started twice and makes the running runnable end itself
     * once cleared.
     */
    private final AtomicBoolean fixedRateRunning = new AtomicBoolean(false);

    /**
     * Non-null only while the periodic task is scheduled; stopTexturePoolCleanup clears it so the
     * next start builds a new one.
     */
    protected Runnable cleanupRunnable;

    private TextureView textureView;
    private SurfaceListener textureListener;
    /**
     * Reports system display changes to DisplayChangeListener; release destroys it.
     */
    protected final DisplayUtils displayMonitor;
    /**
     * Measures the refresh rate from the vsync timestamps it is fed in VsyncCallback, and pushes
     * changes to the frame clock.
     */
    protected final ProactiveRefreshRateDetector refreshRateDetector;
    /**
     * Relays TextureView surface lifecycle events to setSurfaceAsync. Size changes are ignored
     * here, because createWindowSurface reads the size back from EGL each time a surface is
     * created.
     */
    private final class SurfaceListener implements TextureView.SurfaceTextureListener {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture st, int width, int height) {
            // A new wrapper Surface is made each time the view's texture becomes available; the
            // renderer then owns it and releases it when it is replaced or at teardown.
            android.view.Surface surface = new android.view.Surface(st);
            setSurfaceAsync(surface); // 异步设置surface到GL线程
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture st, int width, int height) {
            // 可在此处处理宽高变化（如重设视口）
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture st) {
            // Clearing the output releases the renderer's wrapper Surface and destroys its EGL
            // window surface on the GL thread.
            setSurfaceAsync(null); // 清理surface
            // Returning true leaves releasing the SurfaceTexture to the TextureView, because the
            // renderer only ever held a wrapper around it.
            return true; // 表示已释放surfaceTexture
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture st) {
        }
    }
    /**
     * Collects options with defaults of 60 fps, a buffer of 6 frames, vsync pacing and sync
     * disabled; build refuses to proceed without a Context.
     */
    public static class Builder implements FrameSourceBuilder {
        private Context context;
        private float frameRate = 60.0f;
        private int cacheSize = 6;
        /**
         * The renderer keeps this very array, so writes through setTextureSize after build also
         * change the size used for the first-frame cache initialisation.
         */
        private int[] textureSize =new int[]{1080,2400};
        private boolean useVsync = true;
        private float delayFactor = 0f;
        private PacingMode vsyncMode = PacingMode.VSYNC_ALIGNED;
        private boolean cacheFlag = false;

        /**
         * When true, each swap carries the frame's presentation time through
         * swapBuffersWithTimestamp instead of a plain swap.
         */
        private boolean useTimestampSwap = false;  // 是否使用基于时间戳的交换

        // 同步帧状态管理配置
         boolean syncEnabled = false;
        /**
         * Default wait for FrameSync on the GL thread, used only when sync is enabled.
         */
        long syncTimeoutMs = 50;
        String tag="BufferedRenderer";

        public Builder() {
        }

        @Override
        public FrameSource build() {
            // Context is required because DisplayUtils is built from it in the constructor.
            if (context == null) {
                throw new IllegalArgumentException("Context is required for BufferedFrameRenderer");
            }
            return new BufferedFrameRenderer(this);
        }
        @Override
        public Builder setDropLate(boolean dropLate) {
            // Maps the drop-late option onto the timestamped swap in renderTextureInternal.
            this.useTimestampSwap = dropLate;
            return this;
        }

        @Override
        public Builder setAutoStart(boolean autoStart) {
            // True installs VsyncCallback on the frame clock so vsyncs drive rendering; false
            // switches start and stop to the fixed-rate loop.
            this.useVsync = autoStart;
            return this;
        }

        @Override
        public Builder setPacingMode(PacingMode mode) {
            this.vsyncMode = mode;
            return this;
        }

        @Override
        public Builder setBufferSize(int size) {
            // Becomes the capacity of both the FrameQueue and the TextureFrameCache.
            this.cacheSize = size;
            return this;
        }

        public Builder setTextureSize(int w, int h) {
            // Writes into the shared default array rather than replacing it.
            textureSize[0] = w;
            textureSize[1] = h;

            return this;
        }

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }


        @Override
        public Builder setCacheEnabled(boolean enabled) {
            // Turns on the FrameSync handshake around each GL draw.
            syncEnabled =enabled;

            return this;
        }

        public Builder setCacheFlag(boolean cacheFlag) {
            this.cacheFlag = cacheFlag;
            return this;
        }

        @Override
        public Builder setLabel(String label) {
            this.tag=label;
            return this;
        }

        @Override
        public Builder setTimeoutMs(long timeout) {
            // Sets how long the GL thread waits for FrameSync before drawing anyway.
            syncTimeoutMs=timeout;
            return this;
        }

        /**
         * Scales the vsync period into a delay for posted renders; the default of 0 posts them
         * with no delay.
         */
        public Builder setDelayFactor(float delayFactor) {
            this.delayFactor = delayFactor;
            return this;
        }

    }

    /* ================= 构造器 =================*/
    protected BufferedFrameRenderer(Builder b) {

        // Copies the builder's values; textureSize is the same array reference, not a copy.
        this.context       = b.context;
        this.frameRate     = b.frameRate;
        this.cacheSize     = b.cacheSize;
        this.textureSize   = b.textureSize;
        this.useVsync      = b.useVsync;
        this.vsyncMode     = b.vsyncMode;
        this.cacheFlag     = b.cacheFlag;
        this.delayFactor   = b.delayFactor;
        this.useTimestampSwap = b.useTimestampSwap;

        // 初始化Surface监听器
        this.textureListener = new SurfaceListener();

        // 初始化同步帧状态管理器
        this.syncEnabled = b.syncEnabled;
        // A FrameSync exists only when sync is enabled, and every use of it checks both
        // syncEnabled and a non-null syncManager.
        this.syncTimeoutMs = b.syncTimeoutMs;
        // The builder label becomes the FrameSync tag.
        if (syncEnabled) {
            this.syncManager = new FrameSync(b.tag);
            syncManager.setDebugEnabled(false);
            DebugLog.info("BufferedFrameRenderer", "SyncFrameStateManager enabled with timeout: " + syncTimeoutMs + "ms");

        } else {
            this.syncManager = null;
            DebugLog.info("BufferedFrameRenderer", "SyncFrameStateManager disabled");
        }
        /* 1. 先启动 GL 线程 */
        startGlThread();

        /* 2. 再 new Pool / 调 TimingFilter / VsyncScheduler ... */
        this.frameQueue = new FrameQueue(cacheSize);
        // Null until setupGlResources runs on the GL thread, which is why GL-thread code is the
        // main place it is touched.
        this.textureCache = null; // 将在GL线程中初始化
        // Needs glHandler, so startGlThread must run before this line.
        this.eglHelper = new EglSurfaceManager(glHandler);
        // Filters frames against the configured frame rate in processAvailableFrame.
        this.timingFilter = new TimingFilter(frameRate);

        // VsyncScheduler 需要在主线程中创建，否则Choreographer找不到
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // 当前在主线程，直接创建
            this.vsyncScheduler = createVsyncScheduler();
        } else {
            // 非主线程调用，需要切换到主线程创建
            final FrameClock[] schedulerRef = new FrameClock[1];
            // Shared monitor that hands the scheduler created on the main thread back to the
            // calling thread.
            final Object lock = new Object();

            // Posts to the main looper because FrameClock has to be built there.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            // The lock is taken before posting, so the main-thread task blocks on entry until wait
            // releases the lock, and its notify cannot arrive before the wait starts.
            synchronized (lock) {
                // Runs on the main thread; assigning the result and notifying happen under the
                // same lock.
                mainHandler.post(() -> {
                    synchronized (lock) {
                        schedulerRef[0] = createVsyncScheduler();
                        lock.notifyAll();
                    }
                });

                try {
                    // Waits at most 1000 ms; if the main thread does not run the task in time, or
                    // the wait is interrupted, the reference stays null.
                    lock.wait(1000); // 等待最多1秒
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }

            // Null here means the main-thread task did not finish within the wait.
            this.vsyncScheduler = schedulerRef[0];
            // Construction fails rather than continuing with no frame clock.
            if (this.vsyncScheduler == null) {
                throw new IllegalStateException("Failed to create VsyncScheduler on main thread");
            }
        }

        // The queue selects frames against the same clock that delivers vsync times to
        // processVsyncFrame.
        frameQueue.setClock(vsyncScheduler);
        // Registers for system display changes, which are applied only as a fallback when the
        // proactive detector disagrees.
        this.displayMonitor = new DisplayUtils(context);
        displayMonitor.addListener(new DisplayChangeListener());

        // 🔥 使用独立的主动刷新率检测器
        this.refreshRateDetector = new ProactiveRefreshRateDetector(displayMonitor, "BufferedFrameRenderer");
        // Detector logging follows the global DebugLog switch.
        refreshRateDetector.setDebugEnabled(DebugLog.enableAll);

        // 🔥 注册刷新率变更监听器
        refreshRateDetector.addListener(new ProactiveRefreshRateDetector.RefreshRateListener() {
            @Override
            public void onRefreshRateDetected(float refreshRate) {
                DebugLog.info("BufferedFrameRenderer", "⚡ Proactive refresh rate change detected: " + refreshRate + " Hz");
                // Each detected rate is pushed into the frame clock, so vsync timing follows the
                // display.
                if (vsyncScheduler != null) {
                    vsyncScheduler.setRefreshRate(refreshRate);
                }
            }
        });

        /* 3. 再异步完成 EGL / GL 初始化 */
        setupGlResourcesAsync(cacheSize, cacheFlag);
    }


    /**
     * Takes over the view's SurfaceTextureListener so later availability and destruction events
     * reach this renderer.
     */
    @Override
    public void setVideoTextureView(TextureView textureView) {
        this.textureView = textureView;

        if (textureView != null) {
            if (textureView.getSurfaceTextureListener() != null) {
                Log.w("BufferedFrameRenderer", "Replacing existing SurfaceTextureListener.");
            }

            // Any listener already on the view is replaced, not chained; only a warning is logged.
            textureView.setSurfaceTextureListener(textureListener);

            // 若已有可用 surface，立即绑定
            SurfaceTexture st = null;
            // A view whose texture already exists will not fire onSurfaceTextureAvailable again,
            // so the surface is bound right here.
            if (textureView.isAvailable()) {
                st = textureView.getSurfaceTexture();
            }

            // A view that is not yet available produces null, which clears the current output
            // until its texture appears.
            android.view.Surface surface = (st != null) ? new android.view.Surface(st) : null;
            setSurfaceAsync(surface);
        } else {
            // Detaching the view clears the output surface on the GL thread.
            setSurfaceAsync(null);
        }
    }
    /**
     * Creates the VsyncScheduler and sets the callback if auto-start is enabled.
     */
    private FrameClock createVsyncScheduler() {
        // Runs on the main thread, either directly or through the constructor's posted task.
        FrameClock scheduler = new FrameClock();

        // Without this callback the clock never calls processVsyncFrame, so with auto-start off
        // only the fixed-rate loop renders.
        if (useVsync) {
            scheduler.setCallback(new VsyncCallback());
        }
        return scheduler;
    }

    /**
     * Starts the dedicated thread for GL operations.
     */
    protected void startGlThread() {
        // One thread owns the EGL context; every GL call in this class is posted to its looper.
        glThread = new HandlerThread("BufferedRenderer:GL");
        glThread.start();
        glHandler = new Handler(glThread.getLooper());
    }
    // 切换上下文（供外部调用）
    public boolean makeCurrent(EGLSurface surface) {
        // Binds the shared EGL context to the given surface on the calling thread.
        return eglHelper.makeCurrentWithSurface(surface);
    }

    /**
     * Called by SurfaceTexture.OnFrameAvailableListener.
     * Posts the processing of the new frame to the GL thread.
     */
    @Override
    public void onFrameAvailable(SurfaceTexture st) {
        // A new frame restarts the empty-vsync count, which postpones the auto-stop even before
        // this frame reaches the queue.
        emptyVsyncCount.set(0);
        // Restarts rendering after an auto-stop or before the first start; compare-and-set in
        // start makes repeated calls harmless.
        if (!running.get()) {
            start();
        }
        DebugLog.debug("BufferedFrameRenderer", "surfaceTexture onFrameAvailable");
        // Counted on arrival, before any filtering, so it is the denominator of the drop rate.
        framesReceived.incrementAndGet();
        postFrameToGl(st);
    }

    /**
     * Posts a task to the GL thread to process the available frame.
     */
    protected void postFrameToGl(final SurfaceTexture st) {

        // Everything after this point needs the EGL context, so it runs on the GL thread.
        glHandler.post(() -> processAvailableFrame(st));

    }

    /**
     * Processes a new frame from the SurfaceTexture on the GL thread.
     * This is the primary hardware callback path.
     */
    protected void processAvailableFrame(final SurfaceTexture st) {
        Trace.beginSection("processAvailableFrame");
        try {
            // Frames that arrive before setup completes are skipped and are not counted as
            // dropped.
            if (!glInitialized.get()) {
                DebugLog.warn("BufferedFrameRenderer", "GL resources not initialized, skipping frame");
                return;
            }

            // Ensure EGL context is current before any SurfaceTexture operations
            if (!eglHelper.makeCurrent()) {
                DebugLog.warn("BufferedFrameRenderer", "Failed to make EGL context current, skipping frame");
                return;
            }
            // The context must be current before updateTexImage, because latching writes into the
            // GL texture.
            DebugLog.debug("BufferedFrameRenderer", "processAvailableFrame");

            // The image is latched before the running check, so the pending buffer is consumed
            // even when the frame is then discarded.
            st.updateTexImage();
            // A frame arriving after stopRendering is latched but not cached or queued.
            if (!running.get())
                return;

            // Create a new transform matrix for each frame
            final float[] transformMatrix = new float[16];
            // A fresh matrix per frame, because the cached frame keeps it until it is drawn.
            st.getTransformMatrix(transformMatrix);
            // The SurfaceTexture timestamp becomes the frame's key in both the cache and the
            // queue.
            long ts = st.getTimestamp();

            // Initialize texture cache on first frame
            if (!textureCacheReady.get()) {
                // Runs on each frame until one initialisation succeeds; a failure skips only the
                // current frame.
                try {
                    // The size comes from the Builder's texture size (1080x2400 by default), not
                    // from the incoming buffer.
                    int cachedVideoWidth = textureSize[0];
                    int cachedVideoHeight = textureSize[1];
                    // Follows allocate, which createWindowSurface calls with the output size
                    // whenever a window surface is created.
                    textureCache.initialize(cachedVideoWidth, cachedVideoHeight);
                    textureCacheReady.set(true);
                    DebugLog.info("BufferedFrameRenderer", "Texture cache initialized with " + cachedVideoWidth + "x" + cachedVideoHeight);
                } catch (Exception e) {
                    DebugLog.errorWithCause("BufferedFrameRenderer", "Failed to initialize texture cache", e);
                    return; // Skip this frame if cache initialization fails
                }
            }

            // Cache the current frame together with its transform matrix and timestamp
            TextureFrameCache.CachedTextureFrame cf;
            // Both a thrown exception and a null result count as a dropped frame, and the frame is
            // not queued.
            try {
                // Passes the OES texture id, this frame's matrix and its timestamp; the returned
                // frame is what the queue and the renderer hold.
                cf = textureCache.cacheFrame(st, textureId, transformMatrix, ts);
            } catch (Exception e) {
                DebugLog.errorWithCause("BufferedFrameRenderer", "Failed to cache frame", e);
                framesDropped.incrementAndGet();
                return;
            }

            // Check if frame creation failed
            if (cf == null) {
                // Nothing was cached, so there is nothing to release.
                DebugLog.warn("BufferedFrameRenderer", "Frame caching returned null, skipping frame");
                framesDropped.incrementAndGet();
                return;
            }

            // Monotonic time in microseconds, for example 5,000,123,456 ns becomes 5,000,123 µs;
            // the timing filter compares it with the frame.
            final long receivedTimeUs = System.nanoTime() / 1000;

            // Validate frame using TimingFilter
            if (timingFilter.shouldDropFrame(cf, receivedTimeUs)) {
                // Frame dropped by timing filter
                framesDropped.incrementAndGet();
                // A frame rejected here is held by nothing else, so its texture goes back to the
                // cache right away, on the GL thread where it was taken.
                textureCache.releaseFrame(cf);
                if (frameListener != null) {
                    frameListener.onFrameError(cf, "timing_evaluation");
                }
            
            } else if (!frameQueue.offerFrame(cf,ts)) {
                // Frame queue full - release pooled texture
                framesDropped.incrementAndGet();
                // The rejected frame's texture is returned to the cache here.
                textureCache.releaseFrame(cf);
                // Listeners hear the reason as a fixed string: timing_evaluation above,
                // buffer_full here.
                if (frameListener != null) {
                    frameListener.onFrameError(cf, "buffer_full");
                }
            }
        } catch (Exception e) {
            DebugLog.errorWithCause("BufferedFrameRenderer", "Exception in processAvailableFrame", e);
        } finally {
            Trace.endSection();
        }
    }

    /**
     * Processes the frame selected for a vsync, using the vsync timestamp for timing.
     */
    protected void processVsyncFrame(long vsyncTimeNs) {
        // A vsync delivered after stopRendering does nothing, which also keeps the empty counter
        // still.
        if (!running.get())
            return;
        
        // 检测线程（用于调试）
        if (Looper.myLooper() == Looper.getMainLooper()) {
            DebugLog.verbose("BufferedFrameRenderer", "processVsyncFrame executing on MAIN thread ✓");
        } else {
            DebugLog.warn("BufferedFrameRenderer", "processVsyncFrame executing on WRONG thread: " +
                Thread.currentThread().getName());
        }

        // This path runs on the main thread, so every GL step below is posted to glHandler instead
        // of run inline.
        Trace.beginSection("processVsyncFrame(vsyncTimeNs=" + vsyncTimeNs + ")");
        try {
            // Select the frame for this vsync
            final FrameQueue.FrameSelection selection = frameQueue.selectFrame(vsyncTimeNs);
            // An empty selection leaves the queue as it was; the next vsync tries again.
            if (!selection.hasFrame()) {
                // Skip vsync if no suitable frame ready; we'll retry next vsync
                DebugLog.verbose("BufferedFrameRenderer", "No suitable frame for vsync time " + vsyncTimeNs +
                        "ns, waiting for next vsync");
                // Consecutive empty vsyncs are counted; any selected frame, or any
                // onFrameAvailable, sets the count back to zero.
                int emptyCount=emptyVsyncCount.incrementAndGet();

                android.util.Log.i("BufferedFrameRenderer","emptyCount:"+emptyCount);

                // 连续50次vsync无视频 → 自动stop
                if(emptyCount>=50&&running.get()) {
                    // At 50 empty vsyncs, which is about 0.83 s at 60 Hz, rendering stops; the
                    // next onFrameAvailable starts it again.
                    DebugLog.info("BufferedFrameRenderer", "Auto-stopping: " + emptyCount + " consecutive vsyncs without valid frames");
                    // Stops the clock, drains the queue and returns its frames to the cache.
                    stopRendering();
                }
                return;
            }

            // A frame was found, so the auto-stop count starts over.
            emptyVsyncCount.set(0);


            // Frame chosen by the queue for this vsync, selected against the same clock that
            // supplied vsyncTimeNs.
            final TextureFrame cachedFrame = selection.frame;

            // Frames the queue skipped over on the way to the chosen one; each one still holds a
            // texture that has to be returned.
            final List<TextureFrame> droppedFrames = selection.droppedFrames;
            final long presentationTime = selection.presentationTime;

            // Release dropped frames back to pool with listener notification
            if (!droppedFrames.isEmpty()) {
                DebugLog.debug("BufferedFrameRenderer", "Dropped " + droppedFrames.size() +
                        " old frames for vsync time " + vsyncTimeNs + "ns");

                // Release dropped frames to texture pool on GL thread
                for (final TextureFrame dropped : droppedFrames) {
                    // Only cache-backed frames hold a pooled texture to return.
                    if (dropped instanceof TextureFrameCache.CachedTextureFrame) {
                        // The release is posted because the cache is only touched on the GL
                        // thread, where the EGL context is current.
                        glHandler.post(() -> releaseDroppedFrame(dropped));
                    }

                    // Notify listeners about dropped frames
                    if (frameListener != null) {
                        // Dropped-frame notices run on the main thread, while the chosen frame's
                        // onFrameAvailable runs on the GL thread.
                        frameListener.onFrameError(dropped, "vsync_timing_outdated");
                    }
                }
            }

            // Counted before the draw is even posted, so a later failed swap still counts as
            // consumed.
            framesConsumed.incrementAndGet();

            // Render using the intended presentation time
            consumeCachedFrame(cachedFrame, presentationTime);

            // Notify frame listener - use GL thread for notification
            if (frameListener != null) {
                // Posted after the render that consumeCachedFrame posted; with a nonzero delay the
                // listener can run before the draw.
                glHandler.post(() -> notifyFrameListener(cachedFrame));
            }

            // Release target frame back to pool - MUST be on GL thread
            if (cachedFrame instanceof TextureFrameCache.CachedTextureFrame) {
                // Posted with the same delay as the render just posted, so on the same looper this
                // release runs after the draw; for example, a period of 16,666,667 ns with
                // delayFactor 0.5 gives 8 ms for both.
                glHandler.postDelayed(() -> releaseTargetFrame(cachedFrame), renderDelayMs);
            }

            if (frameListener != null && framesReceived.get() > 0) {
                double dropRate = (double) framesDropped.get() / framesReceived.get() * 100.0;
            }
        } finally {
            Trace.endSection();
        }
    }

    // Helper methods for async frame release, run on the GL thread
    private void releaseDroppedFrame(TextureFrame frame) {
        // With no current context the cache is not touched; the frame is left unreleased and a
        // warning is logged.
        if (!eglHelper.isCurrentContext()) {
            DebugLog.warn("BufferedFrameRenderer", "EGL context not current, skipping dropped frame release");
            return;
        }

        // Only cache-backed frames reach this method, because the caller checks the type first.
        textureCache.releaseFrame((TextureFrameCache.CachedTextureFrame) frame);
    }

    /**
     * Same rule as releaseDroppedFrame, applied to the frame that was just drawn.
     */
    private void releaseTargetFrame(TextureFrame frame) {
        if (!eglHelper.isCurrentContext()) {
            DebugLog.warn("BufferedFrameRenderer", "EGL context not current, skipping target frame release");
            return;
        }

        textureCache.releaseFrame((TextureFrameCache.CachedTextureFrame) frame);
    }

    /**
     * Runs on the GL thread; the listener must not be cleared between the post and this call.
     */
    private void notifyFrameListener(TextureFrame frame) {
        frameListener.onFrameAvailable(frame);
    }

    /**
     * Consumes a cached frame by rendering it.
     */
    void consumeFrame(TextureFrame frame) {
        // The fixed-rate path has no vsync target, so 0 is passed and it only appears in the trace
        // label.
        consumeCachedFrame(frame, 0);
    }

    /**
     * 渲染缓存帧，预期显示时间仅用于 Trace 标记
     */
    protected void consumeCachedFrame(TextureFrame cachedFrame, long expectedPresentationTime) {
        // Both timestamps go into the trace section name only; drawing does not use the expected
        // presentation time.
        Trace.beginSection("consumeCachedFrame(pts=" + cachedFrame.ptsUs+",expectedPts"+expectedPresentationTime + ")");

        DebugLog.info("BufferedFrameRenderer", "consumeCachedFrame pts: " + cachedFrame.ptsUs + ", texId: " + cachedFrame.textureId);


        // Draws into the whole output surface; the frame's ptsUs becomes the presentation time
        // passed to the swap.
        renderCachedFrame(cachedFrame.textureId, cachedFrame.width, cachedFrame.height, cachedFrame.ptsUs);

        Trace.endSection();
    }

    /**
     * 渲染缓存的帧
     */
    private void renderCachedFrame(int textureId, int width, int height, long ptsUs) {
        // With no window surface yet the frame is skipped, but callers still post its release, so
        // its texture is returned anyway.
        if(windowSurface!=null)
        renderTextureAsync(
                textureId,
                surfaceWidth,
                surfaceHeight,
                windowSurface,
                ptsUs, null);// 异步纹理渲染到surface
        else DebugLog.debug("BufferedFrameRenderer","eglWindowSurface null");
    }

    /**
     * 设置GL资源（异步公共API）
     * 在GL线程中执行初始化操作
     */
    protected void setupGlResourcesAsync(int cacheSize, boolean cacheFlag) {
        // Setup has to run on the GL thread so that the context it creates is current there.
        glHandler.post(() -> setupGlOnGlThread(cacheSize, cacheFlag));
    }

    /**
     * GL线程中执行的实际初始化逻辑
     */
    private void setupGlOnGlThread(int cacheSize, boolean cacheFlag) {
        // Any exception from setupGlResources is thrown on the GL thread inside this posted task.
        setupGlResources(cacheSize,cacheFlag);
    }

    /**
     * 设置渲染目标Surface（异步公共API）
     * 在GL线程中创建WindowSurface，避免跨线程问题
     */
    public void setSurfaceAsync(Surface surface) {
        // Posting keeps every surface change in order with renders and releases on the GL thread.
        glHandler.post(() -> createWindowSurface(surface));
    }

    /**
     * GL线程中创建WindowSurface的实际逻辑
     */
    private void createWindowSurface(Surface surface) {
        // Any failure is logged and swallowed, leaving windowSurface null, so later renders are
        // skipped.
        try {
            // 销毁旧的surface
            if (windowSurface != null) {
                // The old EGL surface is destroyed before a new one is made for the same or
                // another Surface.
                destroyWindowSurface(windowSurface,null);
                windowSurface = null;
                // 重置尺寸信息
                surfaceWidth = 1;
                // Back to the initial 1x1 until the new surface reports its size.
                surfaceHeight = 1;
            }
            // The renderer owns each Surface passed in, so the previous one is released once it is
            // replaced.
            if (outputSurface != null) {
                outputSurface.release();
            }
            // Stored even when null, which leaves no output until another surface is set.
            outputSurface = surface;

            // 创建新的surface
            windowSurface = eglHelper.createWindowSurface(surface);
            // The size is read from EGL after creation and drives both the viewport and the cache
            // allocation.
            surfaceWidth = eglHelper.getSurfaceWidth(windowSurface);
            surfaceHeight = eglHelper.getSurfaceHeight(windowSurface);

            // 按surface尺寸更新纹理缓存
            textureCache.allocate(surfaceWidth, surfaceHeight);
        } catch (Exception e) {
            DebugLog.errorWithCause("BufferedFrameRenderer", "Error creating window surface async", e);

        }
    }

    /**
     * Sets up GL resources required for surface texture operation.
     * This must be called and return successfully before any frames can be processed.
     *
     * @throws RuntimeException if GL resources cannot be initialized
     */
    protected void setupGlResources(int cacheSize,boolean  cacheFlag) {
        // Order matters: context first, then the cache, then the texture, the SurfaceTexture, the
        // input Surface and the program, and finally the ready flag and the notification.
        try {
            // Setup EGL context using EglSurfaceManager
            eglHelper.initialize();

            // Texture and program creation below need a current context, so setup stops early
            // without one.
            if (!eglHelper.isCurrentContext()) {
                throw new RuntimeException("EGL context is not current");
            }

            Log.d("BufferedFrameRenderer", "EGL context initialized successfully");

            // Create texture cache (will be initialized with dimensions in processAvailableFrame)
            try {
                // Created without a size; the first frame initialises it and each window surface
                // allocates for its output size.
                textureCache = new TextureFrameCache(cacheSize, cacheFlag);
                Log.d("BufferedFrameRenderer", "Texture frame cache created successfully");
            } catch (GlUtil.GlException e) {
                Log.e("BufferedFrameRenderer", "Failed to create texture frame cache", e);
                throw new RuntimeException("Failed to create texture frame cache", e);
            }

            // Create external OES texture
            textureId = GlUtil.createExternalTexture();
            // Fails the whole setup if creating the texture left a GL error.
            GlUtil.checkGlError("createExternalTexture");

            // Setup SurfaceTexture on the external texture
            surfaceTexture = new SurfaceTexture(textureId);
            // Registers this renderer, so each buffer the producer queues triggers
            // onFrameAvailable.
            surfaceTexture.setOnFrameAvailableListener(this);

            // Create the input Surface
            surface = new Surface(surfaceTexture);

            // Create and initialize the render program
            renderProgram = new GlUtil.SimpleRenderProgram();
            // The program used for each draw in renderTextureInternal.
            renderProgram.initialize();
            Log.d("BufferedFrameRenderer", "SimpleRenderProgram instance created and initialized");


            Log.d("BufferedFrameRenderer", "GL resources setup completed with texture ID: " + textureId);

            // Set only after every resource exists, so processAvailableFrame can rely on all of
            // them.
            glInitialized.set(true);

            // Notify callback that surface is ready
            notifySurfaceReady();

        } catch (Exception e) {
            Log.e("BufferedFrameRenderer", "Failed to setup GL resources", e);
            // Kept false so incoming frames are skipped.
            glInitialized.set(false);

            // The callback hears the error on the GL thread before the exception is rethrown.
            if (surfaceListener != null) {
                surfaceListener.onError(e);
            }

            // Rethrown out of the posted task on the GL thread.
            throw new RuntimeException("Failed to setup GL resources", e);
        }
    }

    /**
     * 异步渲染帧到surface（公共API）
     * 在GL线程中执行，与surface创建保持一致
     */
    public void renderTextureAsync(int textureId, int width, int height, android.opengl.EGLSurface targetSurface, long presentationTimeNs, FrameCallback callback) {
        // 延迟 = vsync周期 × delayFactor
        long vsyncPeriodNs = vsyncScheduler.getVsyncPeriod();
        // Delay in ms equals period × delayFactor, truncated: a 16,666,667 ns period with factor
        // 0.5 gives 8.33, so 8 ms; the default factor 0 gives 0 ms.
        long delayMs = (long) ((vsyncPeriodNs / 1_000_000.0) * delayFactor);
        renderDelayMs = delayMs;

        Trace.beginSection("renderTextureToSurfaceAsync(delay=" + delayMs + "ms)");
        // The render always runs on the GL thread, whichever thread calls this method.
        glHandler.postDelayed(() -> renderTextureOnGl(textureId, width, height, targetSurface, presentationTimeNs, callback), delayMs);
        Trace.endSection();
    }

    /**
     * GL线程中执行实际的渲染逻辑
     */
    private void renderTextureOnGl(int textureId, int width, int height, android.opengl.EGLSurface targetSurface, long presentationTimeNs, FrameCallback callback) {
        // Waits for sync, draws and swaps, then signals sync only on success; the callback always
        // hears the outcome.
        Trace.beginSection("GL_renderTexture");
        try {
            // 同步帧状态管理：GL线程等待
            if (syncEnabled && syncManager != null) {
                Trace.beginSection("GL_waitForSync");
                // Blocks the GL thread for at most syncTimeoutMs; on timeout the frame is still
                // drawn and only a warning is logged.
                boolean waitResult = syncManager.waitForFrame(syncTimeoutMs);
                Trace.endSection();

                // A timeout does not cancel the draw.
                if (!waitResult) {
                    DebugLog.warn("BufferedFrameRenderer", "SyncFrameState timeout on GL thread, stats: " + syncManager.getStatistics());
                }
            }

           // False for a failed makeCurrent, a binding mismatch, a failed swap or an exception.
           boolean swapResult = renderTextureInternal(textureId, width, height, targetSurface, presentationTimeNs);

            // 同步帧状态管理：GL线程通知
            if (syncEnabled && syncManager != null && swapResult) {
                Trace.beginSection("GL_notifyFrameProduced");
                // Signalled only after a successful swap, so FrameSync counts frames that were
                // actually produced.
                syncManager.notifyFrameProduced();
                Trace.endSection();
            }

            // The vsync and fixed-rate paths pass null here, so only external callers of
            // renderTextureAsync receive this.
            if (callback != null) {
                callback.onRendered(swapResult);
            }
        } catch (Exception e) {
            Log.e("BufferedFrameRenderer", "Error in async texture rendering", e);
            // An unexpected exception is reported as a failed render.
            if (callback != null) {
                callback.onRendered(false);
            }
        } finally {
            Trace.endSection();
        }
    }


    /**
     * Binds the target surface, checks that it really is the draw surface, draws the texture at
     * the given size and swaps; any failure returns false.
     */
    protected boolean renderTextureInternal(int textureId, int width, int height, android.opengl.EGLSurface targetSurface, long presentationTimeNs) {
        try {
            Trace.beginSection("renderTextureToSurfaceInternal");

            // 验证Surface状态
            boolean makeCurrentResult = makeCurrent(targetSurface);
            DebugLog.debug("BufferedFrameRenderer", "Make context current result: " + makeCurrentResult);

            // Without a current context nothing is drawn for this frame.
            if (!makeCurrentResult) {
                DebugLog.warn("BufferedFrameRenderer", "Failed to make context current for rendering");
                return false;
            }

            // 验证Surface绑定
            android.opengl.EGLSurface currentSurface = android.opengl.EGL14.eglGetCurrentSurface(android.opengl.EGL14.EGL_DRAW);
            // Compares with EGL's current draw surface, so a context bound to another surface is
            // caught before drawing.
            boolean surfaceBound = targetSurface.equals(currentSurface);
            DebugLog.debug("BufferedFrameRenderer", "Surface binding verification: " + surfaceBound);

            // On a mismatch, returning before the draw keeps pixels from going to the wrong
            // surface.
            if (!surfaceBound) {
                DebugLog.error("BufferedFrameRenderer", "Surface binding failed! Expected: " + targetSurface + ", Actual: " + currentSurface);
                return false;
            }

            // Draws the given texture into a viewport of width by height on the surface bound
            // above.
            GlUtil.renderTextureToCurrentSurface(renderProgram, textureId, width, height, presentationTimeNs  );

            boolean swapResult;
            // Set through the Builder's setDropLate; the timestamp variant passes
            // presentationTimeNs on to the EGL helper.
            if(useTimestampSwap)
                swapResult =swapBuffersWithTimestamp(targetSurface, presentationTimeNs);
            else
                swapResult = swapBuffers(targetSurface);
            // A failed swap is logged and returned; the caller then skips the FrameSync signal.
            if (!swapResult) {
                DebugLog.warn("BufferedFrameRenderer", "Failed to swap buffers");
            }

            // Only this result decides whether FrameSync is notified.
            return swapResult;
        } catch (Exception e) {
            DebugLog.errorWithCause("BufferedFrameRenderer", "Error rendering texture to surface", e);
            return false;
        } finally {
            Trace.endSection();
        }

    }

    /**
     * Reports on the GL thread whether the draw and swap succeeded.
     */
    public interface FrameCallback {
        void onRendered(boolean success);
    }

    /**
     * Sets a listener for FrameListener callbacks.
     */
    @Override
    public void setListener(FrameListener listener) {
        // Read on the main thread and on the GL thread; a null listener skips every notification.
        this.frameListener = listener;
    }




    /**
     * Returns current performance statistics.
     */
    @Override
    public FrameListener.PerformanceStats getStats() {
        // Each counter is read on its own, so the three values can come from slightly different
        // moments.
        long received = framesReceived.get();
        long consumed = framesConsumed.get();
        long dropped = framesDropped.get();
        // Percent of received frames that were dropped, for example 10 of 200 gives 5.0, and 0.0
        // before any frame arrives.
        double dropRate = received > 0 ? (double) dropped / received * 100.0 : 0.0;
        // Reports the configured frame rate once any frame has been consumed, otherwise 0.
        double actualFps = consumed > 0 ? frameRate : 0.0;

        // 从 FrameQueue 获取统计信息
        return new FrameListener.PerformanceStats(
                received, consumed, dropped,
                actualFps, dropRate, frameQueue.getAverageLatency(), frameQueue.getSize()
        );
    }

    /**
     * 启动纹理池定期清理机制
     */
    protected void startTexturePoolCleanup() {
        // Only one cleanup task is scheduled at a time; a second start is a no-op until stop
        // clears it.
        if (cleanupRunnable == null) {

            // Runs on the GL thread every 3 s while running and not released.
            cleanupRunnable = new Runnable() {
                @Override
                public void run() {
                    // After stop or release the task neither works nor reschedules.
                    if (running.get() && !released.get()) {
                        try {
                            // 清理空闲的GPU纹理池 - 长时间无使用的纹理将被销毁
                       if ( textureCache != null) {


                            // The logged count is whatever getCapacity returns.
                            int cleaned =textureCache.getCapacity();
                            if (cleaned > 0) {
                                DebugLog.perf("BufferedFrameRenderer", "Cleaned up " + cleaned + " idle GPU textures");
                            }
                       }
                        } catch (Exception e) {
                            DebugLog.errorWithCause("BufferedFrameRenderer", "Error during texture pool cleanup", e);
                        }

                        // 继续下一次清理 - 每3秒清理一次GPU纹理池
                        if (running.get() && !released.get()) {
                            // Reschedules itself only while still running, so stopping ends the
                            // chain.
                            glHandler.postDelayed(this, 3000);
                        }
                    }
                }
            };

            // 启动清理定时器
            glHandler.postDelayed(cleanupRunnable, 3000); // 3秒后开始第一次清理
            Log.d("BufferedFrameRenderer", "Texture pool cleanup task started");
        }
    }

    /**
     * 停止纹理池定期清理机制
     */
    protected void stopTexturePoolCleanup() {
        // Removes pending runs and clears the field so that a later start makes a new task.
        if (cleanupRunnable != null) {
            // Removes only queued runs; a run already in progress finishes, then sees running
            // false and does not reschedule.
            glHandler.removeCallbacks(cleanupRunnable);
            // Cleared so the next start schedules a new task.
            cleanupRunnable = null;
            Log.d("BufferedFrameRenderer", "Texture pool cleanup task stopped");
        }
    }

    /**
     * 获取同步帧统计信息
     */
    @Override
    public FrameSync.Statistics getOutputChannel() {
        // Null whenever sync was not enabled in the Builder.
        return syncEnabled && syncManager != null ? syncManager.getStatistics() : null;
    }

    /**
     * Stops rendering and releases internal resources.
     */
    public void stopRendering() {
        // Only the call that turns running from true to false does the work; repeats and
        // concurrent calls return at once.
        if (running.compareAndSet(true, false)) {
            // 重置计数器
            emptyVsyncCount.set(0);

            // Stops whichever pacing start chose, following the same useVsync setting.
            if (useVsync) {
                vsyncScheduler.stop();
            } else {
                // With vsync pacing the fixed-rate loop was never started, and with fixed-rate
                // pacing the clock was never started.
                stopFixedRateLoop();
            }

            // 停止纹理池清理定时器
            stopTexturePoolCleanup();

            // Clean up frame queue
            frameQueue.drain(frame -> {
                // Each drained frame that holds a pooled texture is sent back to the cache on the
                // GL thread.
                if (frame instanceof TextureFrameCache.CachedTextureFrame) {
                    TextureFrameCache.CachedTextureFrame cf = (TextureFrameCache.CachedTextureFrame) frame;
                    // Posted, because releasing touches the cache, and this call may come from the
                    // main-thread vsync path.
                    glHandler.post(() -> releaseFrame(cf));
                }
            });

            // 异步执行清理操作，避免阻塞主线程
            cleanupTexturePoolAsync();

        }
    }

    @Override
    public void setCallback(SurfaceCallback callback) {
        // Volatile, so a callback set from any thread is seen by the GL-thread setup.
        this.surfaceListener = callback;
        // Covers the case where GL setup had already finished before the callback was set.
        notifySurfaceReady();
    }

    /** A callback set after the GL setup succeeded still hears onSurfaceReady, once. */
    private void notifySurfaceReady() {
        // Read once, so a concurrent setCallback cannot swap the listener between the check and
        // the call.
        SurfaceCallback listener = surfaceListener;
        // Needs a listener, finished setup and no earlier notice; whichever of setup or
        // setCallback comes second delivers it, exactly once.
        if (listener != null && glInitialized.get() && surfaceReadySent.compareAndSet(false, true)) {
            listener.onSurfaceReady(surface);
        }
    }

    @Override
    public void start() {
        // Only the transition from stopped to running does the work, so start can be called on
        // each frame.
        if (running.compareAndSet(false, true)) {
            // 重置计数器
            emptyVsyncCount.set(0);

            // Either the vsync clock or the fixed-rate loop, chosen once by the Builder's
            // auto-start setting.
            if (useVsync) {
                vsyncScheduler.start();
            } else {
                startFixedRateLoop();
            }

            // 处理延迟启动
            if (pendingStart.compareAndSet(true, false)) {
                // Latches the deferred texture on the GL thread when a start was waiting for one.
                SurfaceTexture t = pendingTexture;
                if (t != null) {
                    updateTexImageAsync(t);
                }
            }
            // 启动纹理池清理定时器
            startTexturePoolCleanup();
        }
    }

    /**
     * 在GL线程中更新纹理图像
     */
    protected void updateTexImageAsync(SurfaceTexture texture) {
        // updateTexImage needs the EGL context, so it runs on the GL thread.
        glHandler.post(() -> texture.updateTexImage());
    }

    /**
     * Stops rendering and releases all resources.
     */
    @Override
    public void release() {
        // Runs once; later calls do nothing.
        if (released.compareAndSet(false, true)) {
            // Stopping first posts the frame releases before the GL teardown, so on the same
            // looper they run before the cache is released.
            stopRendering();
            // Clears a deferred start so nothing latches after release.
            pendingStart.compareAndSet(true, false);

            // 异步释放GL资源
            releaseGlResourcesAsync();

            // Releases the frame clock on the calling thread.
            vsyncScheduler.release();

            // 清理同步帧状态管理器
            if (syncEnabled && syncManager != null) {
                DebugLog.info("BufferedFrameRenderer", "Releasing SyncFrameStateManager");
                DebugLog.info("BufferedFrameRenderer", "Final sync statistics: " + syncManager.getStatistics());
                // The sync manager is cleared and dropped so no later render waits on it.
                syncManager.clear();
                syncManager = null;
            }

            if (displayMonitor != null) {
                displayMonitor.destroy();
            }

            // Called after every teardown post, so the messages already due, including the GL
            // release, run before the looper exits.
            quitGlThread();
        }
    }

    /**
     * 在GL线程中异步释放GL资源
     */
    protected void releaseGlResourcesAsync() {
        // GL objects must be deleted with their context current, which is on the GL thread.
        glHandler.post(this::releaseGlResources);
    }

    /**
     * GL线程中执行的GL资源释放
     */
    private void releaseGlResources() {
        // Any failure stops the remaining steps and is printed to standard error.
        try {
            // The input SurfaceTexture and Surface go first, so no more frames arrive while
            // textures are deleted.
            if (surfaceTexture != null) {
                surfaceTexture.release();
            }

            if (surface != null) {
                surface.release();
            }

            // Releases the last output Surface the renderer was given, the same ownership that
            // createWindowSurface applies.
            if (outputSurface != null) {
                outputSurface.release();
                outputSurface = null;
            }

            // Zero means no texture was ever created.
            if (textureId != 0) {
                GlUtil.deleteTexture(textureId);
            }

            // Runs after the queued frame releases that stopRendering posted earlier on this
            // looper.
            textureCache.release();

            if (renderProgram != null) {
                renderProgram.release();
                renderProgram = null;
            }

            // The EGL context goes last, because the deletes above need it.
            eglHelper.release();
        } catch (Exception e) {
            System.err.println("Error during GL resource cleanup: " + e.getMessage());
        }
    }

    /**
     * 销毁窗口Surface，完成后（无论成功与否）执行回调
     */
    public void destroyWindowSurface(EGLSurface surface, Runnable onDone) {
        // Calls onDone whether the destroy succeeds or throws, so callers can always continue.
        try {
            eglHelper.destroyWindowSurface(surface);
            // Runs on the calling thread right after the destroy.
            if (onDone != null) {
                onDone.run();
            }
        } catch (Exception e) {
            Log.e("BufferedFrameRenderer", "Error destroying window surface async", e);
            // Same callback on failure, after the error is logged.
            if (onDone != null) {
                onDone.run();
            }
        }
    }

    /**
     * Plain swap, used when timestamped swaps are off.
     */
    public boolean swapBuffers(EGLSurface surface) {
        return eglHelper.swapBuffers(surface);
    }

    /**
     * Hands the presentation time to the EGL helper with the swap.
     */
    public boolean swapBuffersWithTimestamp(EGLSurface surface, long presentationTime) {
        return eglHelper.swapBuffersWithTimestamp(surface, presentationTime);
    }

    /**
     * 启动极限硬执行模式（在GL线程中执行）
     */
    private void startFixedRateLoop() {
        // Never runs under vsync pacing, and never starts a second loop.
        if (useVsync || !fixedRateRunning.compareAndSet(false, true)) {
            return;
        }

        // 计算帧间隔（毫秒）
        final long frameInterval = (long) (1000.0f / frameRate);

        // The loop reuses the GL thread's handler, so each tick runs where the context is current.
        if (frameHandler == null) {
            frameHandler = glHandler;
        }

        // 创建帧调度Runnable
        frameRunnable = new Runnable() {
            @Override
            public void run() {
                // Clearing either flag ends the loop at the next tick without reposting.
                if (fixedRateRunning.get() && running.get()) {
                    processFixedRateFrame();
                    // Reposts after processing with 1000 / frameRate ms truncated, for example 60
                    // fps gives 16 ms, so ticks come at least 16 ms apart plus processing time.
                    frameHandler.postDelayed(this, frameInterval);
                }
            }
        };

            // 在GL线程中启动循环
        frameHandler.post(frameRunnable);
    }

    /**
     * 停止极限硬执行模式
     */
    private void stopFixedRateLoop() {
        // Removes the pending tick and drops the runnable; a tick already running ends on its own
        // flag check.
        if (fixedRateRunning.compareAndSet(true, false) && frameHandler != null && frameRunnable != null) {
            frameHandler.removeCallbacks(frameRunnable);
            frameRunnable = null;
        }
    }

    /**
     * 极限硬执行模式的帧处理
     * 在GL线程中执行，直接处理帧渲染
     */
    private void processFixedRateFrame() {
        // A tick already posted can still arrive after stop or release and must do nothing then.
        if (!running.get() || released.get()) {
            return;
        }

        // Takes the next queued frame directly, with no vsync-based choice and no skipped frames.
        final TextureFrame frame = frameQueue.takeFrame();
        // An empty take ends the tick without drawing or counting.
        if (frame == null) {
            return;
        }

        Trace.beginSection("processFixedRateFrame");

        // 记录帧处理
        framesConsumed.incrementAndGet();

        // 直接渲染帧
        consumeFrame(frame);

        // 通知监听器
        if (frameListener != null) {
            // Called directly, because this loop already runs on the GL thread.
            frameListener.onFrameAvailable(frame);
        }

        // 只在需要纹理缓存时释放纹理
        if (frame instanceof TextureFrameCache.CachedTextureFrame) {
            // The release is queued behind the render that consumeFrame posted. It uses the same
            // delay as that render, so the render runs before this release on the same GL
            // thread.
            glHandler.postDelayed(() -> releaseFrame(frame), renderDelayMs);
        }

        // 记录统计
        if (frameListener != null && framesReceived.get() > 0) {
            // The rate is computed here but not passed on.
            double dropRate = (double) framesDropped.get() / framesReceived.get() * 100.0;
        }

        Trace.endSection();
    }

    /**
     * 在GL线程中释放帧资源
     */
    private void releaseFrame(TextureFrame frame) {
        // Callers post this to the GL thread; it expects a cache-backed frame.
        textureCache.releaseFrame((TextureFrameCache.CachedTextureFrame) frame);
    }

    /**
     * 不等待GL线程完成，立即返回
     */
    public void cleanupTexturePoolAsync() {
        // Returns at once; the work runs later on the GL thread.
        glHandler.post(this::cleanupTexturePool);
    }

    /**
     * GL线程中执行的纹理池清理
     */
    private void cleanupTexturePool() {
        // A GlException from the cache is logged, and rendering is not affected.
        try {
            // Runs on the GL thread after the stop, behind the frame releases posted before it.
            textureCache.countSince(0);

        } catch (GlUtil.GlException e) {
            Log.e( "BufferedFrameRenderer","doTexturePoolCleanup failed"+e );

        }
    }

    /**
     * Callback for display refresh rate changes
     */
    private class DisplayChangeListener implements DisplayUtils.DisplayParamsListener {
        /**
         * Only logged; window size changes reach the renderer through the TextureView callbacks
         * instead.
         */
        @Override
        public void onDisplayMetricsChanged(float refreshRate, int width, int height) {
            Log.d("BufferedFrameRenderer", "Display changed (system callback) - refreshRate: " + refreshRate + ", size: " + width + "x" + height);
        }

        @Override
        public void onRefreshRateChanged(float refreshRate) {
            // The system callback acts only as a fallback to the proactive detector.
            DebugLog.info("BufferedFrameRenderer", "Refresh rate changed (system callback): " + refreshRate + " Hz");

            // 🔥 仅在主动检测器未更新时才响应系统回调
            // 避免与主动检测器的重复处理
            float currentRate = (refreshRateDetector != null) ? refreshRateDetector.getRefreshRate() : 0f;
            // Skipped when the detector already has a rate within 1 Hz, for example 120.0 against
            // 119.8; a rate of 60 against a detected 120, or a detector reading of 0, is applied.
            if (Math.abs(currentRate - refreshRate) < 1.0f && currentRate > 0) {
                // 刷新率已经被主动检测器更新，跳过系统回调
                DebugLog.info("BufferedFrameRenderer", "⏭️ Refresh rate already updated by proactive detector, skipping system callback");
                return;
            }

            // Update the vsyncScheduler with new refresh rate
            if (vsyncScheduler != null) {
                // Same update that the proactive listener makes in the constructor.
                vsyncScheduler.setRefreshRate(refreshRate);
                DebugLog.info("BufferedFrameRenderer", "✅ VsyncScheduler updated via system callback (fallback)");
            }
        }
    }

    /**
     * Installed only when auto-start is on; it runs on the main thread, where the clock was
     * created.
     */
    private class VsyncCallback implements FrameClock.Callback {
        @Override
        public void onVsync(long vsyncTimeNs) {

            // 🔥 主动检测刷新率（在vsync回调中进行）
            if (refreshRateDetector != null) {
                // The detector sees every vsync timestamp before the frame for that vsync is
                // chosen.
                refreshRateDetector.onVsync(vsyncTimeNs);
            }

            // Picks and renders the frame for this vsync.
            processVsyncFrame(vsyncTimeNs);

        }
    }
    /**
     * Ends the GL thread's looper; release calls it last.
     */
    protected void quitGlThread( ) {

       // quitSafely still delivers messages that are already due, such as the GL teardown, but
       // drops delayed ones whose time has not come, such as renders or releases posted with a
       // nonzero renderDelayMs.
       glThread.quitSafely();
    }
}
