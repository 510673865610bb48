/*
 * Runs a live wallpaper service: it starts a background HandlerThread and creates WallpaperEngine
 * instances that forward system wallpaper callbacks (surface, visibility, touch, offsets,
 * configuration) to a ColorfulEngine chosen through CwpManager. When CwpManager reports a resource
 * directory change, an engine swaps its ColorfulEngine, with teardown and re-initialization posted
 * on a main-looper handler. Visibility changes drive foreground-time statistics, a memory-tracking
 * window for four engine implementations capped at three per day, and a background lookup of a
 * preview image whose colors become the reported WallpaperColors. The service-level handler,
 * single-thread executor, thumbnailUri and wallpaperColors are shared by all engines this service
 * creates.
 */
package com.heytap.colorfulengine.wallpaper;

import android.app.WallpaperColors;
import android.content.BroadcastReceiver;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.heytap.colorfulengine.ColorfulResultListener;
import com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.CwpEngineImp;
import com.oapm.perftest.PerfTest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.common.AppUtils;
import app.common.LogUtils;
import app.common.StatisticsUtils;
import app.common.UIFirstUtil;
import memory.MemTracker;
import app.wallpaper.WallpaperUtil;

public class CwpService extends WallpaperService {

    /**
     * Handler bound to the background thread created in onCreate; every engine passes it to
     * ColorfulEngine.init and posts memory-tracking work on it. It is null before onCreate and
     * after onDestroy, and engines check for that before posting.
     */
    private Handler handler = null;
    // 线程ID
    private int threadId;
    /**
     * URI of the last preview image whose colors were computed; loadThumbnailColors compares
     * against it so the same image is not decoded again on every visibility change.
     */
    private String thumbnailUri = null;
    /**
     * Colors returned by onComputeColors; stays null until a preview image has been decoded.
     */
    private WallpaperColors wallpaperColors = null;
    /**
     * Runs provider queries and bitmap decoding off the main thread; with one thread, queued
     * thumbnail loads run one after another in submission order.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();


    /**
     * Render type passed to CwpManager for engine lookup, listener registration and configuration
     * notices; this class returns 0 and subclasses override it, and the value 2 selects the longer
     * restore delay in WallpaperEngine.onCreate.
     */
    protected int getRenderType() {
        return 0;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Passes the new configuration on to CwpManager under the same type string that
        // onCreateEngine gives every engine, together with this service's render type.
        CwpManager.getInstance().notifyConfigurationChanged(newConfig, "interactivewallpaper", false, getRenderType());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtils.debug("CwpService", "onCreate.");

        // The guard keeps this instance to a single background thread; that thread's looper is
        // quit again in onDestroy.
        if (handler == null) {
            HandlerThread handlerThread = new HandlerThread("MediaHandlerThread");
            handlerThread.start();

            Looper looper = handlerThread.getLooper();
            // HandlerThread.getLooper waits for the started thread and returns null only if that
            // thread is no longer alive; the fallback binds to the calling thread's looper, which
            // onDestroy then leaves running.
            if (looper != null) {
                handler = new Handler(looper);
            } else {
                handler = new Handler();
            }
            threadId = handlerThread.getThreadId();
            // UIFirst start
            UIFirstUtil.reportKeyThread2(android.os.Process.myTid(), "UIThread", 5012);
            UIFirstUtil.reportKeyThread2(threadId, "VideoCodec", 5012);
            UIFirstUtil.setLiveUxState(android.os.Process.myPid(), android.os.Process.myTid(), 5012);
        }

        StatisticsUtils.sendUsingColorfulEngineEvent(getApplicationContext());
    }

    @Override
    public Engine onCreateEngine() {
        // Each engine gets the application context and the same type string that
        // onConfigurationChanged reports.
        return new WallpaperEngine(getApplicationContext(), "interactivewallpaper");
    }

    @Override
    public void onDestroy() {
        LogUtils.debug("CwpService", "onDestroy.");
        UIFirstUtil.removeKeyThread2(threadId, 5012);
        UIFirstUtil.removeKeyThread2(android.os.Process.myTid(), 5012);
        UIFirstUtil.unSetUIFirstUxState(android.os.Process.myPid(), android.os.Process.myTid(), 5012);
        // Caches are cleared before the looper is quit and the handler is nulled; once handler is
        // null, the engines' memory-tracking helpers stop posting to it.
        CwpManager.getInstance().clearCaches();
        super.onDestroy();
        // Only a looper this service created is quit; the main looper must never be quit.
        if (handler != null && handler.getLooper() != Looper.getMainLooper()) {
            handler.getLooper().quit();
        }
        handler = null;
        // After shutdown the executor accepts no new tasks, while an already queued thumbnail task
        // may still run.
        executor.shutdown();

        PerfTest.leakWatch(this);
    }

    /**
     * Adapts WallpaperService.Engine callbacks to a ColorfulEngine: the constructor picks and
     * initializes the engine, each callback forwards only while isEngineValid holds, changeContent
     * swaps engines, and onDestroy unregisters the receiver and listener and drops pending posts.
     */
    public class WallpaperEngine extends Engine {

        /**
         * Appending hashCode lets log lines from several live engines be told apart.
         */
        private final String logTag = "WallpaperEngine" + hashCode();

        private ColorfulEngine colorfulEngine;

        private Context context;

        /**
         * Last surface format and size seen in onSurfaceChanged; initColorfulEngine replays them
         * into a newly swapped engine, because the surface already exists by then and the system
         * will not report it again.
         */
        private int format, width, height;

        /**
         * elapsedRealtime when the wallpaper last became visible; 0 means no visible interval is
         * currently being timed.
         */
        private long visibleStartTime = 0;

        private final String wallpaperType;
        // 添加统计前台使用时间相关变量
        private long visibleTimeMillis = 0;
        /**
         * Number of times the wallpaper became visible since the last usage report; a hide with
         * this above 10 sends the report and resets both counters.
         */
        private int visibleCount = 0;

        /**
         * Main-looper handler for this engine, separate from the service's background handler that
         * it shadows, which is reached as CwpService.this.handler. onDestroy sets it to null, and
         * posting code treats null as a destroyed engine; volatile makes that write visible to
         * other threads.
         */
        private volatile Handler handler = new Handler(Looper.getMainLooper());

        private WallpaperGLSurfaceView glSurfaceView;

        /**
         * Cleared while an engine swap is in progress and set after initialization, so callbacks
         * gated by isEngineValid skip a half-built or dying engine.
         */
        private boolean isColorfulEngineReady = false;
        /**
         * Tracked so that a newly initialized engine can be resumed at once when the wallpaper is
         * already showing.
         */
        private boolean isVisible = false;

        private void initEngine(String newPkg, ColorfulEngine newColorfulEngine) {
            initColorfulEngine(newPkg, newColorfulEngine);
        }

        /**
         * Looks up the current engine from CwpManager on the calling thread, then on the main
         * handler marks the engine not ready and destroys the old one. A non-GL engine gets a
         * completion callback that posts initialization of the new engine; a GL engine is
         * destroyed with no callback. With no old engine, the new one is initialized directly.
         */
        private void changeContent(String newPkg) {
            LogUtils.debug(logTag, "changeContent. ICwpEngine mIsColorfulEngineReady=" + isColorfulEngineReady);
            if (context == null) {
                LogUtils.debug(logTag, "changeContent mContext is null");
                return;
            }
            ColorfulEngine newColorfulEngine = CwpManager.getInstance().getCurColorfulEngine(context, wallpaperType, getRenderType());

            if (newColorfulEngine == null) {
                LogUtils.debug(logTag, "changeContent target ICwpEngine is null");
                return;
            }
            if (handler == null) {
                LogUtils.error(logTag, "changeContent fail. Engine has been destroyed.");
                return;
            }

            // Clearing the ready flag first makes forwarding callbacks stop before the old
            // engine's onDestroy runs.
            handler.post(() -> {
                isColorfulEngineReady = false;
                LogUtils.debug(logTag, "changeContent mIsColorfulEngineReady= false");

                if (colorfulEngine != null) {
                    if (!colorfulEngine.isDrawnByGL()) {
                        colorfulEngine.onDestroy(WallpaperEngine.this, () -> {
                            postInitEngine(newPkg, newColorfulEngine);
                        });
                    } else {
                        colorfulEngine.onDestroy(WallpaperEngine.this, null);
                    }
                } else {
                    initColorfulEngine(newPkg, newColorfulEngine);
                }
                // Passing false makes this start a fresh memory track even when a tracker object
                // already exists.
                startMemTrackIfAllowed(false);
            });
        }

        /**
         * Re-posts onto the main handler so initialization runs on the main thread whatever thread
         * the destroy callback fires on; a null handler means the engine has been destroyed and
         * the swap is dropped.
         */
        private void postInitEngine(String newPkg, ColorfulEngine newColorfulEngine) {
            if (handler != null) {
                handler.post(() -> initEngine(newPkg, newColorfulEngine));
            } else {
                LogUtils.error(logTag, "changeContent fail. Engine has been destroyed.");
            }
        }

        /**
         * Reports result code 0 with the service class name; it runs on a thread of its own
         * started by initColorfulEngine, and any exception from the listener is caught and logged
         * so that thread just ends.
         */
        private void notifyEngineResult(String pkg, ColorfulResultListener resultListener) {
            try {
                LogUtils.debug(logTag, "initNewColorfulEngine->onResultCallback pkg=" + pkg + " renderType=" + wallpaperType);
                resultListener.onResultCallback(0, CwpServiceName.SERVICE_CLASS_NAME);
            } catch (Exception e) {
                LogUtils.errorWithCause(logTag, "changeContent.", e);
            }
        }

        /**
         * Schedules endMemTrack 800 ms later on the background handler, after the same
         * daily-limit, engine-type and handler checks as startMemTrackIfAllowed. Removing the
         * pending runnable first means repeated shows keep only one pending end, timed from the
         * latest show.
         */
        private void endMemTrackIfAllowed() {
            if (isTrackLimitReached()) {
                LogUtils.info(logTag, "endMemTrackIfAllow: mem tack time out of limit " + colorfulEngine);
                return;
            }
            if (!isThirdPartyEngine()) {
                LogUtils.info(logTag, "not ThirdPartyWallpapers " + colorfulEngine);
                return;
            }
            if (CwpService.this.handler == null) {
                LogUtils.info(logTag, "mJobHandler unavailable. ");
                return;
            }

            CwpService.this.handler.removeCallbacks(memTrackRunnable);
            CwpService.this.handler.postDelayed(memTrackRunnable, 800);
            LogUtils.info(logTag, "call mMemTrackRunnable " + colorfulEngine);
        }

        /**
         * Posts startMemTrack to the background handler and cancels a pending end, so a scheduled
         * endMemTrack cannot close the new track. With forceCall true, the call made on hide, it
         * returns while a tracker still exists, so the running measurement is not replaced.
         */
        private void startMemTrackIfAllowed(boolean forceCall) {
            if (isTrackLimitReached()) {
                LogUtils.info(logTag, "startMemTrackIfAllow: mem tack time out of limit " + colorfulEngine);
                return;
            }
            if (!isThirdPartyEngine()) {
                LogUtils.info(logTag, "not ThirdPartyWallpapers " + colorfulEngine);
                return;
            }
            if (this.memTracker != null && forceCall) {
                LogUtils.info(logTag, "last track is not finished, return " + colorfulEngine);
                return;
            }
            if (CwpService.this.handler != null) {
                CwpService.this.handler.removeCallbacks(memTrackRunnable);
                CwpService.this.handler.post(this::startMemTrack);
            }
        }

        /**
         * Assigned in the constructor to endMemTrack and kept as one instance, because
         * removeCallbacks only cancels the exact Runnable that was posted.
         */
        private Runnable memTrackRunnable;

        /**
         * Runs on the background handler. The label is the second-to-last dotted part of the
         * engine's class name, which is the package segment: for "x.y.normalvideo.CwpEngineImp" it
         * is "normalvideo". A null engine gives "", whose split yields one empty part, so the
         * label is "".
         */
        private void startMemTrack() {
            memTracker = new MemTracker();

            String fullName = colorfulEngine != null ? colorfulEngine.getClass().getName() : "";
            String[] nameParts = fullName.split("\\.");
            String suffix = nameParts.length > 1 ? nameParts[nameParts.length - 2] : nameParts[0];
            memTracker.startTrack(suffix);
            LogUtils.info(logTag, "MemTracker.startTrack " + colorfulEngine);
        }

        /**
         * Ends the measurement, counts it for today, and nulls the field so the next forced start
         * on hide may proceed.
         */
        private void endMemTrack() {
            if (this.memTracker != null) {
                this.memTracker.endTrack();
                countTrackDay();
                LogUtils.info(logTag, "finished MemTracker.endTrack() " + colorfulEngine);
            }
            this.memTracker = null;
        }

        /**
         * Increments today's count for this engine. A key seen for the first time while the map
         * already holds more than 100 entries clears the map first, which bounds its size. For
         * example, a second track ended today moves the count from 1 to 2.
         */
        private void countTrackDay() {
            String key = getTrackKey();
            Integer count = trackCounts.get(key);
            if (count == null) {
                count = 0;
                if (trackCounts.size() > 100) {
                    trackCounts.clear();
                }
            }
            trackCounts.put(key, ++count);
        }

        /**
         * The key is the local date in yyyyMMdd form, an underscore and the engine's toString, so
         * limits are per engine string per calendar day and start over at midnight.
         */
        private String getTrackKey() {
            String dateStr = (new SimpleDateFormat("yyyyMMdd")).format(new Date());
            return dateStr + "_" + colorfulEngine;
        }

        /**
         * True once three tracks have ended today for this engine: with a count of 3, both
         * starting and ending are skipped until the date changes.
         */
        private boolean isTrackLimitReached() {
            return trackCounts.get(getTrackKey()) != null
                    && trackCounts.get(getTrackKey()) >= 3;
        }

        /**
         * Only the four CwpEngineImp classes from the rendertype packages take part in memory
         * tracking; every other engine skips it.
         */
        private boolean isThirdPartyEngine() {
            return colorfulEngine instanceof CwpEngineImp || colorfulEngine instanceof com.heytap.colorfulengine.wallpaper.rendertype.interactivevideo.CwpEngineImp || colorfulEngine instanceof com.heytap.colorfulengine.wallpaper.rendertype.normalvideo.CwpEngineImp || colorfulEngine instanceof com.heytap.colorfulengine.wallpaper.rendertype.unifiedwallpaper.CwpEngineImp;
        }

        /**
         * The order matters: init with this engine, context and background handler, then onCreate,
         * then surface creation and a size change replayed from the cached values. After that come
         * the result listener, enabling and the ready flag, and onResume if the wallpaper is
         * already visible. A null engine is stored as null, so isEngineValid stays false.
         */
        private void initColorfulEngine(final String newPkg, final ColorfulEngine newColorfulEngine) {
            LogUtils.debug(logTag, "initNewColorfulEngine");

            colorfulEngine = newColorfulEngine;
            if (colorfulEngine == null) {
                LogUtils.error(logTag, "initNewColorfulEngine error because engine is null.");
                return;
            }
            colorfulEngine.init(this, context, CwpService.this.handler);
            colorfulEngine.onCreate();

            colorfulEngine.onSurfaceCreated(getSurfaceHolder());
            colorfulEngine.onSurfaceChanged(getSurfaceHolder(), format, width, height);

            ColorfulResultListener listener = CwpManager.getInstance().removeResultListener(newPkg);
            if (listener != null) {
                // The listener is called on a new thread so that a slow callback does not hold up
                // the main thread.
                new Thread(() -> notifyEngineResult(newPkg, listener)).start();
            }
            CwpManager.getInstance().setEnabled(true);

            // Set only after the surface replay, so forwarding callbacks never reach an engine
            // that has no surface state yet.
            isColorfulEngineReady = true;
            if (isVisible) {
                colorfulEngine.onResume();
            }
        }

        /**
         * Every forwarding callback checks this; it needs both an engine and the ready flag, so
         * during a swap it is false even though colorfulEngine is non-null.
         */
        private boolean isEngineValid() {
            return colorfulEngine != null && isColorfulEngineReady;
        }

        /**
         * Posted from onCreate when no usable engine exists; it does nothing once context was
         * cleared by onDestroy or if an engine became valid during the delay, and otherwise asks
         * WallpaperUtil to restore the wallpaper.
         */
        private void restoreEngine() {
            if (context == null || isEngineValid()) {
                return;
            }

            boolean result = WallpaperUtil.restoreWallpaper(context, this);
            LogUtils.warn(logTag, "onCreate engine invalid. restore wallpaper result=" + result);
        }

        /**
         * Added to CwpManager in the constructor under this engine's type and render type and
         * removed in onDestroy. A resource directory change swaps the engine through
         * changeContent, and a configuration change reaches the engine only while it is valid.
         */
        private CwpManager.ResourceListener colorfulListener = new CwpManager.EmptyResourceListener() {

            @Override
            public void onResourceDirChanged(String clientPackage) {
                super.onResourceDirChanged(clientPackage);
                changeContent(clientPackage);
            }

            @Override
            public void onConfigurationChanged(Configuration configuration) {
                LogUtils.debug(logTag, "onConfigurationChanged");
                if (isEngineValid()) {
                    colorfulEngine.onConfigurationChanged(configuration);
                }
            }
        };

        // about memTrack, count<=3
        private MemTracker memTracker = new MemTracker();
        /**
         * Held per engine instance, not shared across engines; keys come from getTrackKey.
         */
        private Map<String, Integer> trackCounts = new HashMap<>();
        // 监听亮灭屏、解锁事件
        private BroadcastReceiver screenStatusReceiver = new BroadcastReceiver() {

            // An unlock is forwarded only while the wallpaper is visible, while screen on and off
            // are forwarded whenever the engine is valid.
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action == null) {
                    LogUtils.error(logTag, "onReceive. mScreenStatusReceiver action is null");
                    return;
                }

                switch (action) {
                    case Intent.ACTION_USER_PRESENT:
                        if (isVisible && isEngineValid()) {
                            colorfulEngine.onUnlock();
                        }
                        LogUtils.debug(logTag, "onReceive. action: ACTION_USER_PRESENT");
                        break;
                    case Intent.ACTION_SCREEN_ON:
                        LogUtils.debug(logTag, "onReceive. action: ACTION_SCREEN_ON");
                        if (isEngineValid()) {
                            colorfulEngine.onScreenOn();
                        }
                        break;
                    case Intent.ACTION_SCREEN_OFF:
                        LogUtils.debug(logTag, "onReceive. action: ACTION_SCREEN_OFF");
                        if (isEngineValid()) {
                            colorfulEngine.onScreenOff();
                        }
                        break;
                    default:
                        break;
                }
            }
        };

        /**
         * Non-null only after the constructor has registered the receiver; onDestroy uses it to
         * tell whether there is anything to unregister, since the constructor returns early
         * without registering when no engine is found.
         */
        private IntentFilter screenFilter = null;
        /**
         * Turns the raw events fed in by onTouchEvent into confirmed single taps, which wait out
         * the double-tap timeout, and forwards them as onClick while the engine is valid.
         */
        private final GestureDetector gestureDetector = new GestureDetector(CwpService.this, new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (isEngineValid()) {
                    colorfulEngine.onClick(e);
                }
                return super.onSingleTapConfirmed(e);
            }
        });

        /**
         * Writes the bitmap as a PNG to shareBitmap.png in the app's files directory, replacing
         * the previous file; loadThumbnailColors uses that file as its last fallback. A failed
         * compression is only logged, and an IOException is logged rather than thrown.
         */
        public void saveBitmapToStorage(Context context, Bitmap bitmap) {
            if (bitmap == null) {
                return;
            }
            try {
                File file = new File(context.getFilesDir(), "shareBitmap.png");
                try (FileOutputStream out = new FileOutputStream(file)) {
                    if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                        LogUtils.error(logTag, "saveBitmapToInternalStorage: Bitmap compression failed");
                    }
                    out.flush();
                }
            } catch (IOException e) {
                LogUtils.errorWithCause(logTag, "saveBitmapToInternalStorage error: " + e.getMessage(), e);
            }
        }

        public int getRenderType() {
            return CwpService.this.getRenderType();
        }

        /**
         * Opens the URI through the content resolver, decodes it and saves a copy via
         * saveBitmapToStorage. Any exception is logged, the stream is closed and null is returned;
         * undecodable data gives a null bitmap, which saveBitmapToStorage ignores.
         */
        public Bitmap loadBitmap(Uri thumbnails) {
            InputStream inputStream = null;
            try {
                inputStream = getContentResolver().openInputStream(thumbnails);
                if (inputStream == null) {
                    LogUtils.error(logTag, "getBitmapFromUri inputStream is null");
                    return null;
                }
                Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                saveBitmapToStorage(context, bitmap);
                inputStream.close();
                return bitmap;
            } catch (Exception e) {
                LogUtils.error(logTag, e.getMessage());
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException ignored) {
                    }
                }
                return null;
            }
        }

        public ColorfulEngine getColorfulEngine() {
            return colorfulEngine;
        }

        /**
         * 子类可提供默认引擎；返回 null 时使用 CwpManager 当前的引擎。
         */
        public ColorfulEngine createDefaultEngine() {
            // Called from the WallpaperEngine constructor, so an override runs before the
            // subclass's own field initializers.
            return null;
        }

        public WallpaperGLSurfaceView getGlSurfaceView() {
            return glSurfaceView;
        }

        public WallpaperGLSurfaceView createGlSurfaceView(Context context) {
            // Also called from the constructor, and only when the chosen engine reports
            // isDrawnByGL.
            return new WallpaperGLSurfaceView(context);
        }

        /**
         * GLSurfaceView that renders into the wallpaper engine's surface by overriding getHolder.
         * It is never attached to a window, so detachView calls onDetachedFromWindow directly to
         * stop its GL thread.
         */
        public class WallpaperGLSurfaceView extends GLSurfaceView {

            /**
             * Becomes true in setRenderer, so callers can tell whether a renderer, and with it the
             * GL thread, has been set up.
             */
            private boolean hasRenderer = false;

            public boolean hasRenderer() {
                return hasRenderer;
            }

            public void detachView() {
                onDetachedFromWindow();
            }

            public WallpaperGLSurfaceView(Context context) {
                super(context);
            }

            @Override
            public SurfaceHolder getHolder() {
                return getSurfaceHolder();
            }

            @Override
            public void setRenderer(Renderer renderer) {
                super.setRenderer(renderer);
                hasRenderer = true;
            }
        }

        /**
         * memTrackRunnable is assigned first because startMemTrackIfAllowed at the end removes it.
         * A default engine from createDefaultEngine wins over CwpManager's current one; a
         * ColorfulException is logged and reported and leaves the engine null. A null engine
         * clears CwpManager's in-use record and returns early, leaving the ready flag false, the
         * receiver unregistered and touch events off, so onCreate schedules restoreEngine.
         */
        public WallpaperEngine(Context context, String contentFor) {
            super();
            memTrackRunnable = this::endMemTrack;
            this.context = context;
            wallpaperType = contentFor;
            int renderType = getRenderType();

            // Registered before the engine lookup and even when none is found; onDestroy removes
            // it in every case.
            CwpManager.getInstance().addListener(colorfulListener, contentFor, renderType);
            try {
                colorfulEngine = createDefaultEngine();
                LogUtils.debug(logTag, "WallpaperEngine: DefaultEngine = " + colorfulEngine);
                if (colorfulEngine == null) {
                    colorfulEngine = CwpManager.getInstance().getCurColorfulEngine(context, contentFor, renderType);
                }
            } catch (com.heytap.colorfulengine.ColorfulException e) {
                LogUtils.errorWithCause(logTag, "WallpaperEngine mColorfulEngine", e);
                StatisticsUtils.reportCrashWithMessage("WallpaperEngine getCurColorfulEngine failed!", e);
            }
            LogUtils.debug(logTag, "constructor. mColorfulEngine");
            if (colorfulEngine != null) {
                colorfulEngine.init(this, context, CwpService.this.handler);
            }
            if (colorfulEngine == null) {
                LogUtils.error(logTag, "WallpaperEngine mColorfulEngine is null");
                CwpManager.getInstance().clearUsingResInfo(context, contentFor, renderType);
                return;
            }
            if (colorfulEngine.isDrawnByGL()) {
                LogUtils.debug(logTag, "init WallpaperGLSurfaceView");
                glSurfaceView = createGlSurfaceView(context);
            }

            // Marked ready here without the surface replay done by initColorfulEngine, because the
            // surface callbacks that follow reach the engine directly.
            isColorfulEngineReady = true;

            screenFilter = new IntentFilter();
            screenFilter.addAction(Intent.ACTION_SCREEN_ON);
            screenFilter.addAction(Intent.ACTION_USER_PRESENT);
            screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
            context.registerReceiver(screenStatusReceiver, screenFilter);

            super.onCommand("supportReportFinishDrawing", 0, 0, 0, null, false);
            setTouchEventsEnabled(true);

            startMemTrackIfAllowed(false);
        }

        @Override
        public WallpaperColors onComputeColors() {
            LogUtils.debug(logTag, "onComputeColors.");
            return wallpaperColors;
        }

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            LogUtils.debug(logTag, "onCreate. android version: " + Build.VERSION.SDK_INT);
            if (isEngineValid()) {
                colorfulEngine.onCreate();
            } else {
                // Render type 2 waits 400 ms and the others 200 ms; the post goes to the main
                // handler, so onDestroy's removeCallbacksAndMessages cancels it.
                long delayTime = getRenderType() == 2 ? 400 : 200;
                LogUtils.warn(logTag, "onCreate. mColorfulEngine is invalid.");
                if (handler != null) {
                    handler.postDelayed(this::restoreEngine, delayTime);
                }
            }
        }

        @Override
        public void onDestroy() {
            // The order matters: the receiver is unregistered, with the exception for an
            // unregistered receiver caught, then the engine is destroyed, then pending
            // main-handler posts are dropped. After that the listener is removed and context
            // nulled so changeContent and restoreEngine return early, the GL view is detached, and
            // super runs last.
            LogUtils.debug(logTag, "onDestroy.");

            if (screenStatusReceiver != null && screenFilter != null) {
                try {
                    context.unregisterReceiver(screenStatusReceiver);
                } catch (IllegalArgumentException e) {
                    LogUtils.error(logTag, "onDestroy. Throw IllegalArgumentException when unregister receiver.");
                }
                screenFilter = null;
                screenStatusReceiver = null;
            }

            if (isEngineValid()) {
                colorfulEngine.onDestroy(this, null);
                isColorfulEngineReady = false;
                colorfulEngine = null;
            }

            if (handler != null) {
                // The field is nulled before messages are cleared, so code checking handler sees a
                // destroyed engine and stops posting new work.
                Handler tempHandler = handler;
                handler = null;
                tempHandler.removeCallbacksAndMessages(null);
            }
            CwpManager.getInstance().removeListener(colorfulListener, wallpaperType, CwpService.this.getRenderType());
            colorfulListener = null;
            context = null;
            if (glSurfaceView != null) {
                glSurfaceView.detachView();
                glSurfaceView = null;
            }
            super.onDestroy();
        }

        @Override
        public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset) {
            super.onOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep, xPixelOffset, yPixelOffset);
            if (isEngineValid()) {
                colorfulEngine.onOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep, xPixelOffset, yPixelOffset);
            }
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int newFormat, int newWidth, int newHeight) {
            super.onSurfaceChanged(holder, newFormat, newWidth, newHeight);
            LogUtils.debug(logTag, "onSurfaceChanged. width=" + newWidth + ", height=" + newHeight);
            // Cached even while the engine is invalid, so a later initColorfulEngine replays the
            // current surface size.
            format = newFormat;
            width = newWidth;
            height = newHeight;
            if (isEngineValid()) {
                colorfulEngine.onSurfaceChanged(holder, newFormat, newWidth, newHeight);
            }
        }

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            super.onSurfaceCreated(holder);
            LogUtils.debug(logTag, "onSurfaceCreated.");
            if (isEngineValid()) {
                colorfulEngine.onSurfaceCreated(holder);
            }
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            LogUtils.debug(logTag, "onSurfaceDestroyed.");

            // Forwarded before super so the engine can release the surface while it is still
            // valid.
            if (isEngineValid()) {
                colorfulEngine.onSurfaceDestroyed(holder);
            }
            super.onSurfaceDestroyed(holder);
        }

        @Override
        public void onSurfaceRedrawNeeded(SurfaceHolder holder) {
            super.onSurfaceRedrawNeeded(holder);
            LogUtils.debug(logTag, "onSurfaceRedrawNeeded.");
            if (isEngineValid()) {
                colorfulEngine.onSurfaceRedrawNeeded(holder);
            }
        }

        @Override
        public void onTouchEvent(MotionEvent event) {
            super.onTouchEvent(event);
            // The gesture detector sees every event even when the engine is invalid; only the
            // resulting onClick is gated.
            gestureDetector.onTouchEvent(event);

            if (isEngineValid()) {
                colorfulEngine.onTouchEvent(event);
                // getAction is compared without masking, so only the primary DOWN, UP and CANCEL
                // match; secondary-pointer events reach only onTouchEvent.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    colorfulEngine.onMotionDown(event);
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    colorfulEngine.onMotionUp(event);
                }
            } else {
                LogUtils.debug(logTag, "onTouchEvent engine[" + colorfulEngine + "] invalid");
            }
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);
            LogUtils.debug(logTag, "onVisibilityChanged: visible = " + visible + ", mIsColorfulEngineReady=" + isColorfulEngineReady);
            if (visible) {
                loadThumbnailColors();
            }
            checkClientAvailable();

            if (!isEngineValid() && getSurfaceHolder().isCreating()) {
                return;
            }

            if (visible) {
                isVisible = true;
                if (isEngineValid()) {
                    colorfulEngine.onResume();
                }
                // 用户进入前台，记录进入前台时间，上报亮屏事件
                visibleStartTime = SystemClock.elapsedRealtime();
                visibleCount++;
                StatisticsUtils.sendOnDisplayEvent(context);
            } else {
                isVisible = false;
                if (isEngineValid()) {
                    colorfulEngine.onPause();
                }
                // 用户离开前台，记录离开前台时间，统计前台使用时间
                if (visibleStartTime > 0) {
                    // For example, shown at 1000 ms and hidden at 6000 ms adds 5000 ms to the
                    // total.
                    visibleTimeMillis += (SystemClock.elapsedRealtime() - visibleStartTime);
                    visibleStartTime = 0;
                }
                // Reports once there have been more than 10 shows, in whole seconds; for example
                // 65400 ms is reported as 65.
                if (visibleCount > 10) {
                    long visibleTime = visibleTimeMillis / 1000;
                    StatisticsUtils.sendForegroundUsageEvent(context, visibleTime);
                    visibleTimeMillis = 0;
                    visibleCount = 0;
                }
            }
            // Showing schedules the end of the memory track 800 ms later, and hiding starts a new
            // one unless one is still running.
            if (visible) {
                endMemTrackIfAllowed();
            } else {
                startMemTrackIfAllowed(true);
            }
        }

        /**
         * On the executor it asks three content providers in turn for a preview image URI, moving
         * on when the previous one gave nothing. Each unstable client is closed by
         * try-with-resources, and failures are logged before falling through. The last fallback is
         * the shareBitmap.png file. Decoding happens only for a non-empty URI that differs from
         * the last one, after which the colors are updated and the system is notified.
         */
        private void loadThumbnailColors() {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    String thumbnailFileUri = null;
                    try (ContentProviderClient contentProviderClient = getContentResolver()
                            .acquireUnstableContentProviderClient(
                                    Uri.parse("content://com.oplus.themestore.basic.feature.individuationprovider"))) {
                        if (contentProviderClient != null) {
                            Bundle result = contentProviderClient.call("queryResPreviewImage", "", Bundle.EMPTY);
                            if (result != null) {
                                thumbnailFileUri = result.getString("live_wallpaper_image");
                            }
                        }
                    } catch (Exception e) {
                        LogUtils.error(logTag, "can not uninstall individuationprovider " + e.getMessage());
                    }
                    if (TextUtils.isEmpty(thumbnailFileUri)) {
                        try (ContentProviderClient contentProviderClient = getContentResolver()
                                .acquireUnstableContentProviderClient(
                                        Uri.parse("content://com.oplus.themestore.feature.individuationprovider"))) {
                            if (contentProviderClient != null) {
                                Bundle result = contentProviderClient.call("queryResPreviewImage", "", Bundle.EMPTY);
                                if (result != null) {
                                    thumbnailFileUri = result.getString("live_wallpaper_image");
                                }
                            }
                        } catch (Exception e) {
                            LogUtils.error(logTag, "can uninstall ThemesIndividuationProvider " + e.getMessage());
                        }
                    }
                    try {
                        if (TextUtils.isEmpty(thumbnailFileUri)) {
                            try (ContentProviderClient contentProviderClient = getContentResolver()
                                .acquireUnstableContentProviderClient(
                                    Uri.parse("content://com.oplus.wallpapers.InspirationThemeProvider"))) {
                                if (contentProviderClient != null) {
                                    Bundle result = contentProviderClient.call("get_desktop_thumbnail", "", Bundle.EMPTY);
                                    if (result != null) {
                                        thumbnailFileUri = result.getString("thumbnail_file_uri");
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        LogUtils.error(logTag, "InspirationThemeProvider " + e.getMessage());
                    }

                    if (TextUtils.isEmpty(thumbnailFileUri)) {
                        File file = new File(getFilesDir(), "shareBitmap.png");
                        if (file.exists()) {
                            thumbnailFileUri = String.valueOf(Uri.fromFile(file));
                        }
                    }
                    LogUtils.debug(logTag, "thumbnailFileUri=" + thumbnailFileUri);
                    if (!TextUtils.equals(thumbnailUri, thumbnailFileUri) && !TextUtils.isEmpty(thumbnailFileUri)) {
                        // Recorded before decoding, so a URI whose decode fails is not tried again
                        // on later shows.
                        thumbnailUri = thumbnailFileUri;
                        long start = System.currentTimeMillis();
                        Bitmap bitmap = loadBitmap(Uri.parse(thumbnailFileUri));
                        if (bitmap != null) {
                            WallpaperColors bitmapColors = WallpaperColors.fromBitmap(bitmap);
                            int brightness = WallpaperUtil.isBright(bitmap) ? 1 : 0;
                            LogUtils.debug(logTag, "onComputeColors: " + " R = " + bitmapColors.getPrimaryColor().red() * 255 + " G = " + bitmapColors.getPrimaryColor().green() * 255 + " B = " + bitmapColors.getPrimaryColor().blue() * 255 + " brightness: " + brightness + " loadTime: " + (System.currentTimeMillis() - start));
                            // 最低位替换为亮度标记
                            int colorHints = (bitmapColors.getColorHints() >> 1) << 1 | brightness;
                            wallpaperColors = new WallpaperColors(bitmapColors.getPrimaryColor(), bitmapColors.getSecondaryColor(), bitmapColors.getTertiaryColor(), colorHints);
                            // Makes the system query onComputeColors again, which now returns the
                            // new colors; it is called from the executor thread.
                            notifyColorsChanged();
                        }
                    }
                }
            });
        }

        /**
         * Looks up the client package from CwpManager, reading its version as a long code on API
         * 28 and later. A version below 7100 kills the whole process, while an empty name or a
         * missing package is only logged.
         */
        private void checkClientAvailable() {
            String packageName = CwpManager.getInstance().getClientPackage();
            if (TextUtils.isEmpty(packageName)) {
                LogUtils.error(logTag, "checkClientAvailable. clientPackage=null");
            } else {
                try {
                    PackageInfo packageInfo = getPackageManager().getPackageInfo(packageName, 0);
                    long versionCode;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        versionCode = packageInfo.getLongVersionCode();
                    } else {
                        versionCode = packageInfo.versionCode;
                    }
                    LogUtils.debug(logTag, "checkClientAvailable. clientVersionCode= 10" + versionCode);
                    // 检测到客户端版本太旧，不支持动态壁纸，只有自杀
                    if (versionCode < 7100L) {
                        LogUtils.error(logTag, "checkClientAvailable. Client version don't support live wallpaper, kill myself., versionCode= 10" + versionCode);
                        AppUtils.killCurrentProcess();
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    LogUtils.errorWithCause(logTag, "checkClientAvailable. Client package not exist. ", e);
                }
            }
        }
    }



}
