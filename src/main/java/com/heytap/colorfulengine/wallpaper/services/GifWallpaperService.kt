/*
 * Runs a live wallpaper that plays the animated image at gif/latest.gif in the app's files
 * directory, scaled to cover the screen and centred. The engine decodes the image on an IO
 * coroutine under a mutex when its surface is created or the content changes, then posts to the
 * main thread to start the animation. Drawable invalidations post a Choreographer frame callback,
 * and each frame draws onto the wallpaper surface and re-posts itself while drawing is enabled.
 * Pause, AOD transitions and the mini launcher setting stop or restart playback, and the service
 * grants two fixed packages read access to the image's content URI.
 */
package com.heytap.colorfulengine.wallpaper.services

import android.content.Context
import android.content.Intent
import android.database.ContentObserver
import android.graphics.ImageDecoder
import android.graphics.Point
import android.graphics.drawable.AnimatedImageDrawable
import android.graphics.drawable.Drawable
import android.hardware.display.DisplayManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.service.wallpaper.WallpaperService
import android.view.Choreographer
import android.view.Display
import android.view.SurfaceHolder

import androidx.core.content.FileProvider

import com.heytap.colorfulengine.wallpaper.CwpManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import app.common.LogUtils
import app.common.StatisticsUtils

import java.io.File
import java.io.IOException

class GifWallpaperService : BaseSignalWallpaperService() {
    /**
     * FileProvider URI of latest.gif, shared by every engine of this service; it is never cleared,
     * so when the file later goes missing the previous URI is still granted and revoked.
     */
    private var contentUri: Uri? = null
    // The engine last set as CwpManager's content change listener.
    private var listeningEngine: GifEngine? = null

    override fun onCreate() {
        super.onCreate()
        LogUtils.debug(TAG, "service onCreate: ")
        grantGifUriPermissions()
    }

    /**
     * Called when the service is created and again after each successful load by any engine, so a
     * file written after service start still gets a URI and grants.
     */
    private fun grantGifUriPermissions() {
        val file = File(applicationContext.filesDir, "gif")
        val imageFile = File(file, "latest.gif")
        if (imageFile.exists()) {
            contentUri = FileProvider.getUriForFile(
                applicationContext, "com.heytap.colorfulengine.fileprovider",
                imageFile
            )
        } else {
            LogUtils.error(TAG, "shareThumbnail no gif file: ")
        }
        // Grants are made only once a URI exists; with no image file on first run nothing is
        // granted.
        contentUri?.let {
            applicationContext.grantUriPermission(
                "com.oplus.uxdesign",
                it, Intent.FLAG_GRANT_READ_URI_PERMISSION
            )
            applicationContext.grantUriPermission(
                "com.oplus.secondaryhome",
                it, Intent.FLAG_GRANT_READ_URI_PERMISSION
            )
        }
    }

    /**
     * Each new engine's init makes it the CwpManager listener, replacing the engine created before
     * it.
     */
    override fun onCreateEngine(): WallpaperService.Engine = GifEngine()

    /**
     * Acts as the drawable's callback, so invalidations become frame requests, and as the
     * Choreographer callback that performs the drawing.
     */
    inner class GifEngine : SignalEngine(), Drawable.Callback, Choreographer.FrameCallback,
        CwpManager.ContentChangeListener {
        // Drawable的尺寸，用于Surface绘制
        private var desiredWidth: Int = 0
        private var desiredHeight: Int = 0
        private var screenWidth: Int = 0
        private var screenHeight: Int = 0

        // Set true after a load and on resume, false on pause and surface destruction; it gates
        // both drawing and the re-posting of frame callbacks.
        private var drawEnabled = false
        // Set only after onSurfaceCreated has launched its own load, so changeContent skips
        // loading until the surface exists.
        private var surfaceCreated = false
        // Centring offsets from fitDrawableToScreen; negative on an axis where the scaled image is
        // larger than the screen.
        private var offsetX = 0f
        private var offsetY = 0f
        // True after any transition into doze and false after leaving it; blocks automatic
        // restarts only together with full-screen AOD being enabled.
        private var isAodVisible = false

        // Keeps the loads started by onSurfaceCreated and changeContent from running loadResources
        // at the same time.
        private val stateMutex = Mutex()

        private var drawable: AnimatedImageDrawable? = null

        private val mainHandler = Handler(Looper.getMainLooper())

        // Stays -1 until the observer first reports a change; the value 1 means the mini launcher
        // is open.
        private var launcherState = -1
        private val launcherObserver = LauncherStateObserver(mainHandler)
        // Only stored and logged; no playback decision reads it.
        private var miniAppState = -1
        private val miniAppObserver = MiniAppStateObserver(mainHandler)
        // Set after a successful load, so entering doze from off can draw one still frame; cleared
        // by onResume2 and after that frame is drawn.
        private var firstFramePending = false

        // listeningEngine records which engine CwpManager currently calls, so onDestroy clears the
        // listener only if it is still this engine.
        init {
            CwpManager.getInstance().setContentChangeListener(this)
            listeningEngine = this
        }

        override fun onContentChanged() {
            changeContent()
        }

        // Drops the current drawable at once, then reloads on IO; if the surface is not created
        // yet the drawable stays null until onSurfaceCreated loads it.
        private fun changeContent() {
            LogUtils.debug(TAG, "changeContent: ")
            drawable = null
            GlobalScope.launch(Dispatchers.IO) {
                if (!surfaceCreated) {
                    return@launch
                }
                // withLock returns loadResources's Boolean result.
                val loaded = stateMutex.withLock {
                    loadResources()
                }
                if (loaded) {
                    grantGifUriPermissions()
                    drawEnabled = true
                    // Choreographer.getInstance needs a looper thread, so the start is posted to
                    // the main thread where the frame callbacks also run.
                    mainHandler.post {
                        // && binds tighter than ||, so playback is blocked by full AOD enabled
                        // together with AOD visible, or by the mini launcher alone; with full AOD
                        // enabled but isAodVisible false, the animation still starts.
                        if (isVisible && !(isFullAodEnabled() && isAodVisible || isMiniLauncherStateOn())) {
                            startAnimation()
                        }
                    }
                }
            }
        }

        override fun onSurfaceCreated(holder: SurfaceHolder) {
            super.onSurfaceCreated(holder)
            GlobalScope.launch(Dispatchers.IO) {
                val loaded = stateMutex.withLock {
                    loadResources()
                }
                if (loaded) {
                    grantGifUriPermissions()
                    drawEnabled = true
                    mainHandler.post {
                        if (isVisible && !(isFullAodEnabled() && isAodVisible || isMiniLauncherStateOn())) {
                            startAnimation()
                        }
                    }
                } else {
                    LogUtils.debug(TAG, "GifEngine onSurfaceCreated: loadResources error")
                }
            }
            // Runs on the calling thread right after the launch and is not checked by this
            // coroutine.
            surfaceCreated = true
            LogUtils.debug(TAG, "GifEngine onSurfaceCreated: ${holder.isCreating}")
        }

        // Screen size must be known before any load, because fitDrawableToScreen computes the
        // target size from it.
        override fun onCreate(holder: SurfaceHolder?) {
            super.onCreate(holder)
            initScreenSize()
            // The observers run on mainHandler, so their state changes arrive on the main thread;
            // the initial setting values are not read here.
            contentResolver.registerContentObserver(
                Settings.Secure.getUriFor("open_or_exit_mini_launcher"),
                true, launcherObserver
            )
            contentResolver.registerContentObserver(
                Settings.Secure.getUriFor("open_or_exit_mini_app"),
                true, miniAppObserver
            )
            LogUtils.debug(TAG, "GifEngine onCreate: ")
        }

        /**
         * 初始化屏幕尺寸，会获取当前母屏或子屏尺寸
         */
        private fun initScreenSize() {
            // 尝试获取母屏
            val secondaryDisplay = findSecondaryDisplay()
            // Without a secondary display, sizes come from the display context's metrics; if any
            // step is null the sizes stay 0 and fitDrawableToScreen keeps the image's own size.
            if (secondaryDisplay == null) {
                // 母屏为空，获取当前displayContext，根据displayMetrics获取当前显示屏尺寸
                val windowContext = displayContext
                if (windowContext == null) {
                    LogUtils.error(TAG, "initScreenSize fail. displayContext is null.")
                    return
                }
                val resources = windowContext.resources
                if (resources == null) {
                    LogUtils.error(TAG, "initScreenSize fail. displayContext is null.")
                    return
                }
                val displayMetrics = resources.displayMetrics
                if (displayMetrics == null) {
                    LogUtils.error(TAG, "initScreenSize fail. displayContext is null.")
                    return
                }
                screenWidth = displayMetrics.widthPixels
                screenHeight = displayMetrics.heightPixels
                LogUtils.debug(TAG, "initScreenSize: displayMetrics size $screenWidth $screenHeight")
                return
            }
            // 获取到了母屏，根据母屏拿尺寸
            val outSize = Point()
            // getRealSize reports the full display size, including areas reserved for system
            // decorations.
            secondaryDisplay.getRealSize(outSize)
            screenWidth = outSize.x
            screenHeight = outSize.y
            LogUtils.debug(TAG, "initScreenSize: display size $screenWidth $screenHeight")
        }

        /**
         * 查找主屏还是副屏
         */
        private fun findSecondaryDisplay(): Display? {
            // Returns the first non-default display whose name matches the default display's name,
            // searching a category that also covers disabled displays; null when none matches.
            val displayManager = getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
            val primaryDisplay = displayManager.getDisplay(Display.DEFAULT_DISPLAY)
            val displays = displayManager.getDisplays("android.hardware.display.category.ALL_INCLUDING_DISABLED")
            for (display in displays) {
                if (display.displayId != Display.DEFAULT_DISPLAY && display.name == primaryDisplay.name) {
                    return display
                }
            }
            return null
        }

        // Runs on an IO thread under stateMutex and returns true only when a drawable exists
        // afterwards; a null source leaves the previous drawable in place, so a reload after the
        // surface is recreated can still succeed with it.
        private fun loadResources(): Boolean {
            LogUtils.debug(TAG, "loadResources: start")
            var src: ImageDecoder.Source? = null
            // canonicalPath can throw IOException; the file is then null and reported as not
            // found.
            val file = try {
                File(
                    "${applicationContext.filesDir.canonicalPath}${File.separator}gif${File.separator}latest.gif"
                )
            } catch (e: IOException) {
                LogUtils.error(TAG, "loadResources failed: $e")
                StatisticsUtils.reportJavaException(e)
                null
            }
            if (file != null && file.exists()) {
                src = ImageDecoder.createSource(file)
            } else {
                StatisticsUtils.reportResourceNotFound(TAG, file?.path, "dynamic_effect_not_found")
            }
            try {
                decodeDrawable(src)
            } catch (e: IOException) {
                LogUtils.error(TAG, "loadResources decode failed: $e")
                StatisticsUtils.reportJavaException(e)
            }
            if (drawable != null) {
                // The callback routes the drawable's invalidations to invalidateDrawable, which
                // drives frame scheduling.
                drawable?.callback = this@GifEngine
                drawable?.repeatCount = AnimatedImageDrawable.REPEAT_INFINITE
                firstFramePending = true
                return true
            }
            return false
        }

        private fun decodeDrawable(source: ImageDecoder.Source?) {
            if (source != null) {
                // drawable stays null when the decoded result is not an AnimatedImageDrawable.
                // loadResources catches only IOException.
                drawable = ImageDecoder.decodeDrawable(source) { decoder, info, imageSource ->
                    fitDrawableToScreen(decoder, info, imageSource)
                } as? AnimatedImageDrawable
            } else {
                LogUtils.debug(TAG, "decodeDrawable: source is null")
            }
        }

        /**
         * 此方法中尺寸参数计算依赖屏幕分辨率size，未来分辨率动态改变，本次加载分辨率将不匹配
         */
        private fun fitDrawableToScreen(decoder: ImageDecoder, info: ImageDecoder.ImageInfo, imageSource: ImageDecoder.Source) {
            // Worked example: a 480x270 image on a 1080x2400 screen has ratio 1.78 > 0.45, so
            // scale = 2400/270 ≈ 8.89, target 4267x2400, offsetX = (1080-4267)/2 = -1593.5 and
            // offsetY = 0.
            val width = info.size.width
            val height = info.size.height
            // On this early return no target size is set, so the image decodes at its own size,
            // and the offsets keep their previous values.
            if (width == 0 || height == 0 || screenWidth == 0 || screenHeight == 0) {
                LogUtils.error(TAG, "decodeAndFixSize fail. bitmap size or screen size can't be 0.")
                return
            }
            val showRatio = width.toDouble() / height
            val screenRatio = screenWidth.toDouble() / screenHeight
            // Scale so that the image covers the whole screen
            val screenSide: Float
            val imageSide: Float
            // A wider image than the screen is matched on height and a taller one on width, so the
            // scaled image always covers both axes.
            if (showRatio > screenRatio) {
                screenSide = screenHeight.toFloat()
                imageSide = height.toFloat()
            } else {
                screenSide = screenWidth.toFloat()
                imageSide = width.toFloat()
            }
            val scale = screenSide / imageSide
            // Adding 0.5 before toInt rounds to the nearest pixel.
            desiredWidth = (width * scale + 0.5f).toInt()
            desiredHeight = (height * scale + 0.5f).toInt()
            // The decoder produces frames at this size, so drawFrame only translates and never
            // scales.
            decoder.setTargetSize(desiredWidth, desiredHeight)
            offsetX = (screenWidth - desiredWidth) / 2f
            offsetY = (screenHeight - desiredHeight) / 2f
            LogUtils.debug(
                TAG,
                "decodeDrawable: desired size=[$desiredWidth,$desiredHeight]" + ", scale=$scale, ratio=$showRatio"
            )
        }

        // Reclaims the listener role and re-enables drawing; playback starts only when neither
        // full AOD with AOD visible nor the mini launcher blocks it.
        override fun onResume2() {
            super.onResume2()
            // Taken back, since a preview engine created later replaced this engine as listener.
            CwpManager.getInstance().setContentChangeListener(this)
            listeningEngine = this
            LogUtils.debug(
                TAG, "GifEngine onResume: isAodVisible=$isAodVisible" +
                        ", drawable loaded = ${drawable != null}" +
                        ", isMiniAppStateOn()=${isMiniAppStateOn()}" +
                        ", isMiniLauncherStateOn()=${isMiniLauncherStateOn()}"
            )
            drawEnabled = true
            firstFramePending = false
            if (isFullAodEnabled() && isAodVisible || isMiniLauncherStateOn()) {
                return
            }
            startAnimation()
        }

        // With drawEnabled false, doFrame stops re-posting and drawFrame draws nothing.
        override fun onPause2() {
            super.onPause2()
            drawEnabled = false
            drawable?.stop()
        }

        // Logs an error and does nothing while no drawable is loaded, for example after
        // changeContent has cleared it and before the reload completes.
        private fun startAnimation() {
            if (drawable != null) {
                var message: String
                if (!drawable!!.isRunning) {
                    drawable?.start()
                    message = "startAnimation: "
                } else {
                    message = "startAnimation: cancel, animation is running"
                    // The frame loop may have stopped while drawing was disabled; start() would
                    // have restarted it through invalidateSelf.
                    scheduleFrame()
                }
                LogUtils.debug(TAG, message)
            } else {
                LogUtils.error(TAG, "startAnimation false, drawable is null")
            }
        }

        // Left empty because frame timing comes from Choreographer rather than from runnables
        // scheduled by the drawable.
        override fun scheduleDrawable(who: Drawable, what: Runnable, time: Long) {
        }

        override fun invalidateDrawable(who: Drawable) {
            scheduleFrame() // 让Choreographer获取绘制信号，使得doFrame被调用
        }

        // Removing before posting leaves at most one pending callback, so several invalidations
        // within one vsync cause a single draw.
        private fun scheduleFrame() {
            Choreographer.getInstance().removeFrameCallback(this)
            Choreographer.getInstance().postFrameCallback(this)
        }

        override fun unscheduleDrawable(who: Drawable, what: Runnable) {
        }

        override fun doFrame(frameTimeNanos: Long) {
            drawFrame()
            // Re-posting keeps a per-frame loop running while drawing is enabled and the
            // animation runs. drawFrame returns early while drawing is disabled or there is no drawable.
            if (drawEnabled && drawable?.isRunning == true) {
                scheduleFrame()
            }
        }

        /**
         * 进行真正的绘制
         */
        private fun drawFrame() {
            // A canvas is locked only when a surface holder exists and drawing is enabled; a null
            // canvas skips the frame without posting.
            if (drawable == null) {
                return
            }
            if (surfaceHolder != null && drawEnabled) {
                val canvas = surfaceHolder?.lockHardwareCanvas()
                if (canvas == null) {
                    return
                }
                // The translation comes before save, so restore does not undo the centring offset.
                canvas.translate(offsetX, offsetY)
                canvas.save()
                drawable?.draw(canvas)
                canvas.restore()
                surfaceHolder?.unlockCanvasAndPost(canvas)
            }
        }

        private fun isMiniLauncherStateOn() = launcherState == 1

        private fun isMiniAppStateOn() = miniAppState == 0

        // Stopping the drawable and removing the frame callback keeps doFrame from running against
        // a destroyed surface.
        override fun onDestroy() {
            super.onDestroy()
            // Cleared so CwpManager no longer calls into this engine after destruction; left alone
            // when another engine has since become the listener.
            if (listeningEngine == this) {
                CwpManager.getInstance().setContentChangeListener(null)
                listeningEngine = null
            }
            drawable?.stop()
            Choreographer.getInstance().removeFrameCallback(this)
            // The revocation is service-wide for contentUri, although grants are made for the
            // shared service URI.
            applicationContext.revokeUriPermission(
                "com.oplus.uxdesign",
                contentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION
            )
            applicationContext.revokeUriPermission(
                "com.oplus.secondaryhome",
                contentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION
            )
            contentResolver.unregisterContentObserver(launcherObserver)
            contentResolver.unregisterContentObserver(miniAppObserver)
            LogUtils.debug(TAG, "GifEngine onDestroy: ")
        }

        // The animation is not stopped here; later invalidations still schedule frames, but
        // drawFrame skips them until drawing is enabled again.
        override fun onSurfaceDestroyed(holder: SurfaceHolder) {
            super.onSurfaceDestroyed(holder)
            drawEnabled = false
            surfaceCreated = false
        }

        override fun onAodFullScreenOnToDozeApp() {
            // Unlike onAodFullScreenOffToDoze, no still frame is drawn for this transition.
            super.onAodFullScreenOnToDozeApp()
            isAodVisible = true
            handleAodSwitch()
        }

        override fun onAodFullScreenOnToDozeHome() {
            super.onAodFullScreenOnToDozeHome()
            isAodVisible = true
            handleAodSwitch()
        }

        private fun handleAodSwitch() {
            // Stops only while the wallpaper is visible and full-screen AOD is enabled; otherwise
            // only the flag changes.
            if (isVisible() && isFullAodEnabled()) {
                drawable?.stop()
                LogUtils.debug(TAG, "handleOnToAod: ")
            }
        }

        /**
         * 当全天息屏Off->DozeApp/ DozeHome时，绘制一帧
         */
        override fun onAodFullScreenOffToDoze() {
            // A running animation is stopped; otherwise a freshly loaded image that has not yet
            // been shown gets one frame, which drawFrame draws only while drawEnabled is true.
            super.onAodFullScreenOffToDoze()
            isAodVisible = true
            if (drawable != null) {
                if (drawable?.isRunning == true) {
                    drawable?.stop()
                } else {
                    if (firstFramePending) {
                        drawFrame()
                        firstFramePending = false
                    }
                }
            }
        }

        private fun isFullAodEnabled(): Boolean {
            // Both secure settings are read on every call with default 0, and both must equal 1.
            val aodEnabled = Settings.Secure.getInt(contentResolver, "Setting_Sub_AodSwitchEnable", 0) == 1
            val fullAodEnabled = Settings.Secure.getInt(contentResolver, "Setting_Sub_AodFullScreen", 0) == 1
            LogUtils.debug(TAG, "getFullAodEnabled: aodEnabled = $aodEnabled, aodFullScreenEnabled = $fullAodEnabled")
            return aodEnabled && fullAodEnabled
        }

        override fun onAodFullScreenOffToOn() {
            // Only clears the flag; playback resumes through onResume2 or a later state change.
            super.onAodFullScreenOffToOn()
            isAodVisible = false
        }

        /**
         * 确保全天息屏结束后播放动画
         */
        override fun onAodFullScreenAodToOn() {
            // Starts unconditionally, without checking visibility or the mini launcher state.
            super.onAodFullScreenAodToOn()
            isAodVisible = false
            startAnimation()
        }

        override fun onAodFullScreenAodToOff() {
            super.onAodFullScreenAodToOff()
            isAodVisible = false
        }

        inner class LauncherStateObserver(handler: Handler) : ContentObserver(handler) {
            override fun onChange(selfChange: Boolean) {
                super.onChange(selfChange)
                // The current value is read on each change, with -1 when the setting is absent.
                val state = Settings.Secure.getInt(contentResolver, "open_or_exit_mini_launcher", -1)
                onLauncherStateChange(state)
                LogUtils.debug(TAG, "open_or_exit_mini_launcher: state? $state, isAodVisible? $isAodVisible")
            }
        }

        inner class MiniAppStateObserver(handler: Handler) : ContentObserver(handler) {
            override fun onChange(selfChange: Boolean) {
                super.onChange(selfChange)
                // The current value is read on each change, with -1 when the setting is absent.
                val state = Settings.Secure.getInt(contentResolver, "open_or_exit_mini_app", -1)
                LogUtils.debug(TAG, "open_or_exit_mini_app: $state")
                onMiniAppStateChange(state)
            }
        }


        private fun onMiniAppStateChange(miniAppState: Int) {
            LogUtils.debug(TAG, "onMiniAppStateChange: $miniAppState")
            this@GifEngine.miniAppState = miniAppState
        }

        /**
         * While visible, state 1 stops the animation; any other state restarts it unless AOD is visible.
         */
        private fun onLauncherStateChange(launcherState: Int) {
            // While hidden only the state is stored, and onResume2 checks it later; for example
            // state 0 while visible with isAodVisible false calls startAnimation.
            this@GifEngine.launcherState = launcherState
            if (isVisible) {
                if (launcherState == 1) {
                    drawable?.stop()
                } else {
                    if (!isAodVisible) {
                        startAnimation()
                    }
                }
            }
        }
    }


    companion object {
        private const val TAG = "GifWallpaperService"
    }
}
