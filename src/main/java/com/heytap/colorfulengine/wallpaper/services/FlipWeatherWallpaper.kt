/*
 * Runs an OpenGL weather-effect live wallpaper and keeps it in step with screen, display and
 * full-screen AOD state changes. The engine creates a FlipWeatherView that renders into the
 * engine's own surface. It requests weather through WeatherDataLoader in a coroutine and turns
 * each result or failure into a message for WeatherHandler, which calls back into the engine on
 * the main looper to start, force or ease-pause an effect, restore the last saved weather, or fall
 * back to a default. Each successful result is saved to system settings for later restores, and
 * when full AOD is on a dim amount derived from time of day and weather is written to a setting.
 * After an effect starts, a delayed flag makes a later frame copy the view's pixels, and that
 * bitmap feeds wallpaper color extraction.
 */
package com.heytap.colorfulengine.wallpaper.services

import android.annotation.SuppressLint
import android.app.WallpaperColors
import android.content.Context
import android.database.ContentObserver
import android.graphics.Bitmap
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.RemoteException
import android.provider.Settings
import android.service.wallpaper.WallpaperService
import android.view.PixelCopy
import android.view.SurfaceHolder
import app.common.ContextUtils
import app.common.LogUtils
import app.common.WeatherDataLoader
import com.oplus.weathereffect.AdditionInfo
import com.oplus.weatherservicesdk.model.EffectInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import weather3.EffectDensity
import weather3.EffectUtils
import weather3.TimeInfo
import weather3.WeatherSurfaceView
import java.lang.ref.WeakReference
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import kotlin.math.abs

/**
 * Wallpaper service whose every onCreateEngine call builds a fresh FlipWeatherEngine, each with
 * its own view, handler and state.
 */
class FlipWeatherWallpaper : BaseSignalWallpaperService() {

    override fun onCreateEngine(): WallpaperService.Engine {
        LogUtils.debug(TAG, "onCreateEngine: ")
        return FlipWeatherEngine()
    }

    companion object {
        private const val TAG = "FlipWeatherWallpaper"
        /**
         * Setting keys written by updateWeatherParams after each successful request and read back
         * by restoreLastWeather, so the last known weather survives failures to reach the weather
         * service.
         */
        private const val SETTINGS_SYSTEM_WEATHER_TYPE_CODE = "latest_weather_type_code"
        private const val SETTINGS_SYSTEM_WEATHER_SUNRISE_TIME = "latest_weather_sunrise_time"
        private const val SETTINGS_SYSTEM_WEATHER_SUNSET_TIME = "latest_weather_sunset_time"
        private const val SETTINGS_SYSTEM_WEATHER_CURRENT_TIME = "latest_weather_current_time"

        /**
         * Message codes posted from the request callbacks and dispatched by
         * WeatherHandler.handleMessage; any code not matched there is dropped without logging.
         */
        private const val MSG_WHAT_DO_UPDATE_ANIM = 1
        private const val MSG_WHAT_NO_UPDATE_ANIM = 2
        private const val MSG_WHAT_FORCE_UPDATE_RESUME = 3
        private const val MSG_WHAT_ERROR_BIND_FAILED = 97
        private const val MSG_WHAT_ERROR_NO_LOCATION = 98
        private const val MSG_WHAT_ERROR_NO_DATA = 99

        /**
         * Millisecond delays: the first two schedule pauseEaseRunnable and the color-pick reset
         * after an effect (re)starts, the third schedules aodVisibilityRunnable after the view
         * resumes for AOD.
         */
        private const val DELAY_PAUSE_EASE = 1000L
        private const val DELAY_RESUME_EASE = 1000L
        private const val DELAY_AOD_VISIBILITY = 6000L
        /**
         * Compared with the absolute difference between two currentTime values in isOverTimeGap;
         * the test is strictly greater, so a difference of exactly 60 does not count as a gap.
         */
        private const val UPDATE_TIME_GAP = 60

        /**
         * Failure reasons are matched by exact string equality in the failure callback of
         * requestWeatherInfo; any other reason is only logged.
         */
        private const val FAIL_BIND_WEATHER_SERVICE = "bind weather common service failed."
        private const val FAIL_NO_LOCATION_PERMISSION = "caller need location permission"
        private const val FAIL_WITHIN_REQUEST_PERIOD = "within_request_period"
    }

    /**
     * Engine that owns one FlipWeatherView and routes wallpaper lifecycle, AOD transitions and
     * weather results to it; all handler work and delayed runnables run on the main looper through
     * weatherHandler.
     */
    inner class FlipWeatherEngine : SignalEngine() {
        private var weatherView: FlipWeatherView? = null

        /**
         * Set by the view's onResume/onPause overrides; read to decide whether AOD transitions
         * post aodVisibilityRunnable and whether pauseEaseAnimation must resume the view.
         */
        private var isWeatherResume = false
        /**
         * True between the engine's surface create and destroy callbacks; updateAndPauseEase does
         * nothing while it is false.
         */
        private var surfaceCreated = false
        private var focusedDisplayId = 0
        /**
         * True after the transitions into doze (OffToDoze, OnToDozeApp, OnToDozeHome) and false
         * after the transitions to on or off; onResume2 and onAodVisibilityChangeFinished take
         * their AOD path only when it is true.
         */
        private var fullAodVisible = false
        /**
         * Lets showSurface send the show command only once after hideSurface, even though
         * onDrawFrame calls it on every frame.
         */
        private var weatherHidden = false
        /**
         * Records in onPause2 whether the display was id 1; onResume2 reads it once and then
         * clears it, and a folding-mode change clears it early.
         */
        private var pausedSecDisplayOn = false

        /**
         * Starting values size only the initial bitmap; onSurfaceChanged replaces them with the
         * real GL size before copyPixelAsync builds its next bitmap.
         */
        private var glWidth = 382
        private var glHeight = 720
        /**
         * Target of PixelCopy and the source for onComputeColors; copyPixelAsync replaces it with
         * a new bitmap of the current GL size on each copy.
         */
        private var pixelBitmap: Bitmap =
            Bitmap.createBitmap(glWidth, glHeight, Bitmap.Config.ARGB_8888)
        /**
         * True means no pixel copy is pending; resetColorPickedState sets it false so the next
         * non-first frame starts exactly one copy.
         */
        private var colorPicked = true

        /**
         * Weather type of the last successful request; isWeatherChanged compares new results
         * against it, and 4 matches the type restoreLastWeather and backToDefaultEffect fall back
         * to.
         */
        private var localWeatherType: Int = 4
        /**
         * Starts at -1, which calculateDim never picks, so the first calculation always writes the
         * setting.
         */
        private var dimAmount = -1f

        /**
         * Counts consecutive bind failures: failures 1 to 3 post ERROR_BIND_FAILED (restore last
         * weather), the 4th and later post ERROR_NO_DATA (default effect); a success or any other
         * failure reason resets it to 0.
         */
        private var requestFailCount = 0

        /**
         * Bound to the main looper, so messages sent from request callbacks on any thread, plus
         * every posted runnable, are handled there; it keeps only a weak reference to this engine.
         */
        private val weatherHandler = WeatherHandler(this@FlipWeatherEngine)

        /**
         * GL surface view that draws the weather effect straight into the wallpaper's surface and
         * triggers pixel copies for color extraction.
         */
        inner class FlipWeatherView(context: Context) : WeatherSurfaceView(context) {
            // Skips the pixel copy on the first frame after each GL surface creation.
            private var firstDraw = true

            override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
                LogUtils.debug(
                    TAG,
                    "FlipWeatherView onSurfaceCreated: preserveEGLContextOnPause = $preserveEGLContextOnPause"
                )
                super.onSurfaceCreated(gl, config)
                // Reset on every new GL surface, so a recreated context again skips its first
                // frame before any copy.
                this.firstDraw = true
                // From here on the EGL context is kept across pauses; releaseEglContext is what
                // turns this off again.
                preserveEGLContextOnPause = true
            }

            override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
                super.onSurfaceChanged(gl, width, height)
                // Stored in engine fields so copyPixelAsync sizes its bitmap to the real surface.
                glWidth = width
                glHeight = height
                LogUtils.debug(
                    TAG,
                    "FlipWeatherView onSurfaceChanged: width = $width, height = $height"
                )
            }

            @SuppressLint("NewApi")
            override fun onDrawFrame(gl: GL10?) {
                super.onDrawFrame(gl)
                // Called every frame so a surface hidden by hideSurface comes back as soon as
                // rendering resumes; when not hidden it does nothing.
                showSurface()
                if (this.firstDraw) {
                    this.firstDraw = false
                } else if (colorPicked.not()) {
                    LogUtils.debug(TAG, "FlipWeatherView onDrawFrame: copyPixelAsync")
                    copyPixelAsync()
                    // Set at once, before the async result arrives, so the following frames don't
                    // start more copies for the same reset.
                    colorPicked = true
                }
            }

            override fun onResume() {
                LogUtils.debug(
                    TAG,
                    "FlipWeatherView onResume: start play effect preserve = $preserveEGLContextOnPause"
                )
                super.onResume()
                // Flag mirrors the view state and is read by pauseEaseAnimation,
                // onAodVisibilityChangeFinished and the AOD doze transitions.
                isWeatherResume = true
            }

            override fun onPause() {
                LogUtils.debug(
                    TAG,
                    "FlipWeatherView onPause: stop play effect fullAodVisible = $fullAodVisible, preserve = $preserveEGLContextOnPause"
                )
                super.onPause()
                isWeatherResume = false
            }

            // Returns the engine's holder instead of the view's own, so the GL renderer attaches
            // to the wallpaper surface.
            override fun getHolder(): SurfaceHolder {
                return this@FlipWeatherEngine.surfaceHolder
            }

            // Tears down rendering through onDetachedFromWindow; any Throwable is logged and
            // swallowed, so onDestroy and initWeatherSurfaceView continue after a failed release.
            fun releaseView() {
                try {
                    onDetachedFromWindow()
                } catch (e: Throwable) {
                    LogUtils.error(TAG, "serviceRelease error " + e.message)
                }
            }
        }

        /**
         * Observers built on weatherHandler get onChange on the main looper.
         */
        private val permissionObserver: ContentObserver = object : ContentObserver(weatherHandler) {
            // Fires when the permissions-changed setting changes; it is registered only in preview
            // after a no-location failure.
            override fun onChange(selfChange: Boolean) {
                super.onChange(selfChange)
                // Forces a fresh non-AOD request so the preview can leave the default effect once
                // permission is granted.
                if (this@FlipWeatherEngine.isPreview) {
                    requestAndUpdateWeather(true, false)
                }
            }
        }

        private val foldingObserver: ContentObserver = object : ContentObserver(weatherHandler) {
            // Registered in onCreate for non-preview engines; any folding-mode change drops the
            // pending display-1 state that onResume2 would otherwise act on.
            override fun onChange(selfChange: Boolean) {
                super.onChange(selfChange)
                pausedSecDisplayOn = false
            }
        }

        /**
         * Only clears the flag; the copy itself starts in onDrawFrame on the next frame that isn't
         * the first.
         */
        private fun resetColorPickedState() {
            LogUtils.debug(TAG, "resetColorPickedState: need to pick color ")
            colorPicked = false
        }

        /**
         * Writes the dim amount to the weather_wallpaper_full_aod_dim system setting.
         */
        private fun setFlipWeatherDim(amount: Float) {
            LogUtils.debug(
                TAG,
                "setFlipWeatherDim: update dim, amount = $amount, old dim = $dimAmount"
            )
            try {
                Settings.System.putFloat(
                    contentResolver,
                    "weather_wallpaper_full_aod_dim",
                    amount
                )
                // Updated only after a successful write, so a failed write leaves the old value
                // and the next calculateDim tries again.
                dimAmount = amount
            } catch (e: Exception) {
                LogUtils.debug(
                    TAG,
                    "setFlipWeatherDim: update dim amount failed! msg = ${e.message}"
                )
            }
        }

        /**
         * Replaced on every successful request by the conversion of the latest EffectInfo.
         */
        private var additionInfo: AdditionInfo = AdditionInfo()
        /**
         * Records the latest result in memory and in system settings; requestWeatherInfo calls it
         * only after isWeatherChanged has run, since it overwrites the value that check compares
         * against.
         */
        private fun updateWeatherParams(effectInfo: EffectInfo) {
            this.additionInfo = WeatherDataLoader.toAdditionInfo(effectInfo)
            localWeatherType = effectInfo.cityWeatherTypeCode
            Settings.System.putInt(
                contentResolver,
                SETTINGS_SYSTEM_WEATHER_TYPE_CODE,
                localWeatherType
            )
            Settings.System.putInt(
                contentResolver,
                SETTINGS_SYSTEM_WEATHER_SUNRISE_TIME,
                effectInfo.sunriseTime
            )
            Settings.System.putInt(
                contentResolver,
                SETTINGS_SYSTEM_WEATHER_SUNSET_TIME,
                effectInfo.sunsetTime
            )
            Settings.System.putInt(
                contentResolver,
                SETTINGS_SYSTEM_WEATHER_CURRENT_TIME,
                effectInfo.currentTime
            )
            LogUtils.debug(TAG, "updateWeatherParams: $localWeatherType")
        }

        /**
         * Builds a TimeInfo from the result and hands it to calculateDim with the weather type.
         */
        private fun applyWeatherDim(effectInfo: EffectInfo) {
            calculateDim(
                TimeInfo(effectInfo.sunriseTime, effectInfo.sunsetTime, effectInfo.currentTime),
                effectInfo.cityWeatherTypeCode
            )
        }

        /**
         * Picks one of four dim amounts from day/night and clear/not clear, and writes it only
         * when full AOD is on and the value differs from the last one written. Example: day and
         * clear gives 0.64, night and not clear gives 0.0; if dimAmount is already 0.64, a second
         * day-and-clear call writes nothing.
         */
        private fun calculateDim(timeInfo: TimeInfo, weatherType: Int) {
            if (!isFullAodEnabled) {
                return
            }
            val isClear = WeatherDataLoader.isClearWeather(weatherType)
            val isDay = isDayTime(timeInfo)
            val newDim = if (isDay) {
                if (isClear) 0.64f else 0.44f
            } else {
                if (isClear) 0.32f else 0.0f
            }
            // Exact float comparison works because every candidate is one of the same four
            // literals.
            if (newDim != dimAmount) {
                setFlipWeatherDim(newDim)
            }
            LogUtils.debug(
                TAG,
                "calculateDim: isLightWeather = $isClear, isDayTime = $isDay, dimAmount = $newDim"
            )
        }

        /**
         * Non-preview engines start with a dim of 0.64 and watch folding-mode changes; preview
         * engines register neither here.
         */
        override fun onCreate(surfaceHolder: SurfaceHolder?) {
            LogUtils.debug(TAG, "FlipWeatherEngine onCreate: ")
            super.onCreate(surfaceHolder)
            if (!isPreview) {
                setFlipWeatherDim(0.64f)
                contentResolver.registerContentObserver(
                    Settings.Global.getUriFor("oplus_system_folding_mode"),
                    true,
                    foldingObserver
                )
            }
        }

        /**
         * Cleanup order matters: pending handler work is removed before the view is released, so
         * no delayed runnable or message reaches a released view, and the bitmap is recycled last.
         */
        override fun onDestroy() {
            LogUtils.debug(TAG, "FlipWeatherEngine onDestroy: ")
            super.onDestroy()
            // Resets the loader's request counters on every engine destroy.
            WeatherDataLoader.resetRequestTimes()
            try {
                // Both unregister calls share one try, so an exception from the first skips the
                // second.
                contentResolver.unregisterContentObserver(permissionObserver)
                contentResolver.unregisterContentObserver(foldingObserver)
            } catch (e: Exception) {
                LogUtils.error(TAG, "FlipWeatherEngine unregister error: ${e.message}")
            }
            // Clears the permissions-changed flag on destroy.
            Settings.System.putInt(
                contentResolver,
                "colorful_engine_permissions_changed",
                0
            )

            removeAllCallbacks()
            surfaceHolder.removeCallback(weatherView)
            weatherView?.releaseView()
            weatherView = null
            if (pixelBitmap.isRecycled.not()) {
                pixelBitmap.recycle()
            }
        }

        override fun onSurfaceCreated(holder: SurfaceHolder) {
            LogUtils.debug(TAG, "FlipWeatherEngine onSurfaceCreated: ")
            super.onSurfaceCreated(holder)
            surfaceCreated = true
            // Every surface creation builds a new view, releasing any previous one first.
            initWeatherSurfaceView()
        }

        override fun onSurfaceDestroyed(holder: SurfaceHolder) {
            LogUtils.debug(TAG, "FlipWeatherEngine onSurfaceDestroyed: ")
            super.onSurfaceDestroyed(holder)
            // Later updateAndPauseEase calls are ignored until the surface is created again.
            surfaceCreated = false
        }

        override fun onScreenOff() {
            LogUtils.debug(TAG, "FlipWeatherEngine onScreenOff: ")
            // With full AOD off, the surface is hidden only once the view no longer keeps its EGL
            // context; a null view compares as not false and leaves the surface shown.
            if (!isFullAodEnabled) {
                if (weatherView?.preserveEGLContextOnPause == false) {
                    hideSurface()
                }
            }
            super.onScreenOff()
        }

        override fun onGoingSleep() {
            LogUtils.debug(TAG, "FlipWeatherEngine onGoingSleep: ")
            super.onGoingSleep()
        }

        /**
         * The hidden state stays until the next drawn frame calls showSurface.
         */
        private fun hideSurface() {
            weatherHidden = true
            onCommand("wallpaper.hide.surface", 0, 0, 0, null, false)
            LogUtils.debug(TAG, "FlipWeatherEngine onCommand hide surface.")
        }

        private fun showSurface() {
            if (weatherHidden) {
                weatherHidden = false
                onCommand("wallpaper.show.surface", 0, 0, 0, null, false)
                LogUtils.debug(TAG, "FlipWeatherEngine onCommand show surface.")
            }
        }

        /**
         * Starts an asynchronous copy of the view's current frame into a new bitmap; below API N
         * nothing is copied and the old bitmap stays.
         */
        private fun copyPixelAsync() {
            LogUtils.debug(TAG, "FlipWeatherView copyPixelAsync: ")
            pixelBitmap = Bitmap.createBitmap(glWidth, glHeight, Bitmap.Config.ARGB_8888)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                weatherView?.let {
                    // The callback is delivered on weatherHandler, so onPixelCopyResult runs on the main
                    // looper.
                    PixelCopy.request(
                        weatherView!!,
                        pixelBitmap,
                        { copyResult ->
                            onPixelCopyResult(copyResult)
                        },
                        weatherHandler
                    )
                }
            }
        }

        /**
         * Runs on the main looper; only a successful copy into a bitmap not yet recycled asks the
         * system to recompute colors, which then calls onComputeColors.
         */
        private fun onPixelCopyResult(copyResult: Int) {
            val message = if (copyResult == PixelCopy.SUCCESS && pixelBitmap.isRecycled.not()) {
                notifyColorsChanged()
                colorPicked = true
                "onPixelCopyFinished: success"
            } else {
                "onPixelCopy: copyResult fail $copyResult"
            }
            LogUtils.debug(TAG, message)
        }

        /**
         * True when the result's weather type differs from the one stored by the last successful
         * request; both result callback branches call it before updateWeatherParams overwrites
         * that value.
         */
        private fun isWeatherChanged(effectInfo: EffectInfo): Boolean {
            val diff = localWeatherType != effectInfo.cityWeatherTypeCode
            LogUtils.debug(TAG, "diffTo: $diff")
            return diff
        }

        /**
         * Read fresh from secure settings on each access; full AOD counts as enabled only when
         * both switches equal 1, and a missing setting counts as 0.
         */
        private val isFullAodEnabled: Boolean
            get() {
                val aodEnabled = Settings.Secure.getInt(
                    contentResolver,
                    "Setting_Sub_AodSwitchEnable",
                    0
                ) == 1
                val aodFullScreenEnabled = Settings.Secure.getInt(
                    contentResolver,
                    "Setting_Sub_AodFullScreen",
                    0
                ) == 1
                LogUtils.debug(
                    TAG,
                    "getFullAodEnabled: aodEnabled = $aodEnabled, aodFullScreenEnabled = $aodFullScreenEnabled"
                )
                return aodEnabled && aodFullScreenEnabled
            }

        private fun requestAndUpdateWeather(force: Boolean, fullAod: Boolean) {
            LogUtils.debug(TAG, "requestAndUpdateWeather: force request $force, fullAod = $fullAod")
            // Each call starts an independent coroutine, so overlapping calls can deliver results
            // in any order.
            GlobalScope.launch {
                requestWeatherInfo(force, fullAod)
            }
        }

        private suspend fun requestWeatherInfo(force: Boolean, fullAod: Boolean) {
            // The view's source and destination effect values are read here only for the log line.
            withContext(Dispatchers.IO) {
                val srcAddition = weatherView?.srcAdditionInfo
                val dstAddition = weatherView?.dstAdditionInfo
                val srcWeather = weatherView?.srcEffectType
                val srcSunriseTime = srcAddition?.timeInfo?.sunriseTime
                val srcSunsetTime = srcAddition?.timeInfo?.sunsetTime
                val srcCurrentTime = srcAddition?.timeInfo?.currentTime
                val srcSunriseType = srcAddition?.sunriseType
                val srcSunsetType = srcAddition?.sunsetType

                val dstWeather = weatherView?.dstEffectType
                val dstSunriseTime = dstAddition?.timeInfo?.sunriseTime
                val dstSunsetTime = dstAddition?.timeInfo?.sunsetTime
                val dstCurrentTime = dstAddition?.timeInfo?.currentTime
                val dstSunriseType = dstAddition?.sunriseType
                val dstSunsetType = dstAddition?.sunsetType
                LogUtils.debug(
                    TAG,
                    "requestWeatherInfo : srcWeather = $srcWeather, srcSunriseTime = $srcSunriseTime, " +
                        "srcSunsetTime = $srcSunsetTime, srcCurrentTime = $srcCurrentTime, srcSunriseType = $srcSunriseType, srcSunsetType = $srcSunsetType" +
                        "\ndstWeather = $dstWeather, dstSunriseTime = $dstSunriseTime, dstSunsetTime = $dstSunsetTime, dstCurrentTime = $dstCurrentTime, " +
                        "dstSunriseType = $dstSunriseType, dstSunsetType = $dstSunsetType"
                )
                // The success callback gets a cached flag and a possibly null EffectInfo; the
                // failure callback gets a possibly null reason string.
                WeatherDataLoader.requestWeatherData(this@FlipWeatherWallpaper, force, { isCached, effectInfo ->
                    val glTimeInfo = weatherView?.srcAdditionInfo?.timeInfo?.currentTime
                    LogUtils.debug(
                        TAG,
                        "requestWeatherInfo -> success : isCached = $isCached, weather = ${effectInfo?.cityWeatherTypeCode}, windLevel = ${effectInfo?.windLevel}, windDirection = ${effectInfo?.windDirection}," +
                            " sunriseTime = ${effectInfo?.sunriseTime}, sunsetTime = ${effectInfo?.sunsetTime}, currentTime = ${effectInfo?.currentTime}," +
                            " glWeatherViewTime = $glTimeInfo"
                    )
                    if (effectInfo != null) {
                        // In the full-AOD path the view is only re-driven when the type changed or
                        // the time moved past the gap; otherwise no message is sent and the view
                        // keeps playing.
                        when (fullAod) {
                            true -> {
                                if (isWeatherChanged(effectInfo) || isOverTimeGap(effectInfo)) {
                                    weatherHandler.obtainMessage(MSG_WHAT_FORCE_UPDATE_RESUME, effectInfo)
                                        .sendToTarget()
                                    LogUtils.debug(TAG, "requestWeatherInfo: FORCE_UPDATE_RESUME")
                                }
                            }

                            false -> {
                                // Outside full AOD, an unchanged cached result posts
                                // NO_UPDATE_ANIM, which only re-schedules the ease pause; a
                                // changed type or fresh data restarts the animation.
                                if (isWeatherChanged(effectInfo) || !isCached) {
                                    weatherHandler.obtainMessage(MSG_WHAT_DO_UPDATE_ANIM, effectInfo)
                                        .sendToTarget()
                                    LogUtils.debug(TAG, "requestWeatherInfo: DO_UPDATE_ANIM")
                                } else {
                                    weatherHandler.obtainMessage(MSG_WHAT_NO_UPDATE_ANIM).sendToTarget()
                                    LogUtils.debug(TAG, "requestWeatherInfo: NO_UPDATE_ANIM")
                                }
                            }
                        }
                        // Runs after the message is sent, so the change check above still sees the
                        // previous type; the handler's work then runs on the main looper.
                        updateWeatherParams(effectInfo)
                        applyWeatherDim(effectInfo)
                    } else {
                        weatherHandler.obtainMessage(MSG_WHAT_ERROR_NO_DATA).sendToTarget()
                        LogUtils.debug(TAG, "requestWeatherInfo: no info")
                    }
                    // Any success, even with null data, clears the bind failure streak.
                    requestFailCount = 0
                }, { reason ->
                    if (reason != null) {
                        // A null reason sends no message and leaves the failure count as it was.
                        LogUtils.debug(TAG, "requestWeatherInfo -> failed reason: $reason")
                        // Any failure other than a bind failure breaks the streak, so only
                        // consecutive bind failures escalate.
                        if (reason != FAIL_BIND_WEATHER_SERVICE) {
                            requestFailCount = 0
                        }
                        when (reason) {
                            FAIL_NO_LOCATION_PERMISSION ->
                                weatherHandler.obtainMessage(MSG_WHAT_ERROR_NO_LOCATION).sendToTarget()

                            FAIL_BIND_WEATHER_SERVICE -> {
                                ++requestFailCount
                                // Example: the 3rd consecutive bind failure (count 3) still
                                // restores the last weather; the 4th (count 4) switches to the
                                // default effect.
                                val error = if (requestFailCount > 3) {
                                    MSG_WHAT_ERROR_NO_DATA
                                } else {
                                    MSG_WHAT_ERROR_BIND_FAILED
                                }
                                weatherHandler.obtainMessage(error).sendToTarget()
                            }

                            // For full AOD a request inside the request period sends nothing;
                            // otherwise the pending ease pause is re-scheduled.
                            FAIL_WITHIN_REQUEST_PERIOD -> {
                                if (!fullAod) {
                                    weatherHandler.obtainMessage(MSG_WHAT_NO_UPDATE_ANIM).sendToTarget()
                                    LogUtils.debug(
                                        TAG,
                                        "requestWeatherInfo: failed, FAIL_WITHIN_REQUEST_PERIOD"
                                    )
                                }
                            }
                        }
                    }
                })
            }
        }

        /**
         * Replays the weather saved by updateWeatherParams, using 4, 1320, 600 and 240 when a
         * setting is missing; WeatherHandler calls it after the first three consecutive bind
         * failures.
         */
        fun restoreLastWeather() {
            val weatherTypeCode = Settings.System.getInt(
                contentResolver,
                SETTINGS_SYSTEM_WEATHER_TYPE_CODE,
                4
            )
            val sunriseTime = Settings.System.getInt(
                contentResolver,
                SETTINGS_SYSTEM_WEATHER_SUNRISE_TIME,
                1320
            )
            val sunsetTime = Settings.System.getInt(
                contentResolver,
                SETTINGS_SYSTEM_WEATHER_SUNSET_TIME,
                600
            )
            val currentTime = Settings.System.getInt(
                contentResolver,
                SETTINGS_SYSTEM_WEATHER_CURRENT_TIME,
                240
            )
            val timeInfo = TimeInfo(sunriseTime, sunsetTime, currentTime)
            // The view is resumed before the update, and the ease pause posted at the end follows
            // one second later.
            weatherView?.onResume()
            weatherView?.startWeatherUpdate(
                weatherTypeCode,
                AdditionInfo(EffectDensity.LIGHT, timeInfo, 0),
                -1
            )
            // The dim follows the restored values as well, though only when full AOD is on.
            calculateDim(timeInfo, weatherTypeCode)
            postResetColorPicked()
            weatherHandler.postDelayed(pauseEaseRunnable, DELAY_PAUSE_EASE)
        }

        /**
         * Delays the color-pick reset by one second after an effect starts, so the copied frame
         * comes from the new effect rather than its first frames.
         */
        private fun postResetColorPicked() {
            weatherHandler.postDelayed({
                resetColorPickedState()
            }, DELAY_RESUME_EASE)
        }

        /**
         * Called for DO_UPDATE_ANIM on the main looper; does nothing without a created surface,
         * otherwise resumes the view and re-schedules the ease pause, restarting the effect only
         * when needed.
         */
        fun updateAndPauseEase(aodWeatherType: Int, addition: AdditionInfo) {
            LogUtils.debug(
                TAG,
                "updateAndPauseEase: isPreview = $isPreview, preserve = ${weatherView?.preserveEGLContextOnPause}, " +
                    "localType = $localWeatherType, weatherType = $aodWeatherType, glWeatherType = ${weatherView?.srcEffectType}"
            )
            if (surfaceCreated) {
                weatherView?.onResume()
                // Drops an earlier pending pause so the new one counts from now.
                weatherHandler.removeCallbacks(pauseEaseRunnable)

                // Restarts when there is no view, the type differs from the one playing, the time
                // moved past the gap, or this is a preview; with a null view the calls below do
                // nothing.
                if (weatherView == null || aodWeatherType != weatherView?.srcEffectType || isOverTimeGap(
                        addition
                    ) || isPreview()
                ) {
                    weatherView?.startWeatherUpdate(
                        aodWeatherType,
                        addition,
                        -1
                    )
                    postResetColorPicked()
                }
                weatherHandler.postDelayed(pauseEaseRunnable, DELAY_PAUSE_EASE)
            }
        }

        /**
         * Compares the result's current time with the time the view is playing, with 0 when the
         * view or its info is missing. Example: view at 600, result at 700 gives 100 > 60, so
         * true; a result time of 0 is never a gap.
         */
        private fun isOverTimeGap(effectInfo: EffectInfo): Boolean {
            val glTime = weatherView?.srcAdditionInfo?.timeInfo?.currentTime ?: 0
            val localTime = effectInfo.currentTime
            val overTimeGap = abs(localTime - glTime) > UPDATE_TIME_GAP && localTime != 0
            LogUtils.debug(
                TAG,
                "overTimeGap: $overTimeGap, timeInfo = $localTime, glTimeInfo = $glTime"
            )
            return overTimeGap
        }

        /**
         * Same test as the EffectInfo overload, applied to an AdditionInfo's time.
         */
        private fun isOverTimeGap(addition: AdditionInfo): Boolean {
            val glTime = weatherView?.srcAdditionInfo?.timeInfo?.currentTime ?: 0
            val localTime = addition.timeInfo.currentTime
            val overTimeGap = abs(localTime - glTime) > UPDATE_TIME_GAP && localTime != 0
            LogUtils.debug(
                TAG,
                "overTimeGap: $overTimeGap, localTime = $localTime, glTime = $glTime"
            )
            return overTimeGap
        }

        private val pauseEaseRunnable = Runnable { pauseEaseAnimation() }

        /**
         * Runs one second after effect starts and resumes; when full AOD is on it first resumes a
         * view that has been paused, then sets the view's delayPause to 5000.
         */
        private fun pauseEaseAnimation() {
            LogUtils.debug(TAG, "pauseEaseAnimation: isWeatherResume = $isWeatherResume")
            if (isWeatherResume.not() && isFullAodEnabled) {
                weatherView?.onResume()
            }
            weatherView?.delayPause = 5000f
        }

        private val aodVisibilityRunnable = Runnable { onAodVisibilityChangeFinished() }

        /**
         * Posted six seconds after the view resumes for AOD, or at once on entering doze while
         * paused; it calls the proxy only if full AOD is still enabled and visible when it runs.
         */
        private fun onAodVisibilityChangeFinished() {
            LogUtils.debug(
                TAG,
                "aodVisibilityChangeFinished: fullAodVisible = $fullAodVisible, isWeatherResume = $isWeatherResume"
            )
            if (isFullAodEnabled && fullAodVisible) {
                try {
                    // A null proxy skips the call; a RemoteException is logged and not retried.
                    proxy?.aodVisibilityChangeFinished()
                    LogUtils.debug(TAG, "aodVisibilityChangeFinished: ")
                } catch (e: RemoteException) {
                    LogUtils.error(TAG, "aodVisibilityChangeFinished error")
                }
            }
        }

        private val releaseEglRunnable = Runnable { releaseEglContext() }

        /**
         * Posted one minute after onPause2 and removed by onResume2, so the EGL context is
         * released only after a full minute paused.
         */
        private fun releaseEglContext() {
            LogUtils.debug(TAG, "FlipWeatherView releaseEGLRunnable: engineVisible = $visible")
            // Checked when the runnable runs, so an engine visible again by then keeps its
            // context.
            if (!visible) {
                weatherView?.let {
                    // stop preserving the EGL context so the resume/pause cycle releases it
                    it.preserveEGLContextOnPause = false
                    it.onResume()
                    // The resume and pause pair applies the new setting at once, letting the pause
                    // drop the context; the next onSurfaceCreated sets preserve back to true.
                    it.onPause()
                }
            }
        }

        /**
         * Resumes for full AOD: clears both pending AOD runnables, keeps the EGL context, then
         * schedules the ease pause after 1 second and the AOD visibility notice after 6.
         */
        private fun resumeWeatherView() {
            weatherHandler.removeCallbacks(aodVisibilityRunnable)
            weatherHandler.removeCallbacks(pauseEaseRunnable)
            weatherView?.preserveEGLContextOnPause = true
            weatherView?.onResume()
            weatherHandler.postDelayed(pauseEaseRunnable, DELAY_PAUSE_EASE)
            weatherHandler.postDelayed(aodVisibilityRunnable, DELAY_AOD_VISIBILITY)
        }

        /**
         * Releases and detaches the old view before creating a new one, so one holder never
         * carries two views at once.
         */
        private fun initWeatherSurfaceView() {
            LogUtils.debug(TAG, "initWeatherSurfaceView: ")
            weatherView?.let {
                surfaceHolder.removeCallback(it)
                it.releaseView()
            }
            weatherView = FlipWeatherView(applicationContext)
            weatherView?.initView()
        }

        /**
         * Drops every pending message and runnable on the shared handler, including requests still
         * waiting to be handled.
         */
        private fun removeAllCallbacks() {
            weatherHandler.removeCallbacksAndMessages(null)
        }

        /**
         * Its result chooses the first pair of dim amounts in calculateDim.
         */
        private fun isDayTime(timeInfo: TimeInfo): Boolean {
            val period = EffectUtils.getTimeOfDayState(timeInfo)
            LogUtils.debug(TAG, "isDayTime: period = $period")
            // isNightMode holds for main type 0, the day states 0, 1 and 2; after sunset is 259.
            return EffectUtils.isNightMode(period)
        }

        /**
         * On each pause, records whether display 1 was active and restarts the one-minute timer
         * that releases the EGL context.
         */
        override fun onPause2() {
            val displayId = ContextUtils.getDisplay(this@FlipWeatherWallpaper).displayId
            val isLocked = this@FlipWeatherEngine.keyguardLocked

            LogUtils.debug(
                TAG,
                "FlipWeatherEngine - pause(): displayId = $displayId, isLocked = $isLocked, " +
                    "fullAodVisible = $fullAodVisible, preserve = ${weatherView?.preserveEGLContextOnPause}"
            )
            super.onPause2()

            pausedSecDisplayOn = ContextUtils.getDisplay(this@FlipWeatherWallpaper).displayId == 1
            weatherHandler.removeCallbacks(releaseEglRunnable)
            weatherHandler.postDelayed(releaseEglRunnable, 60 * 1000L)
        }

        /**
         * Cancels the EGL release, then picks the resume path from preview, full AOD visibility
         * and the display-1 flag; the flag is cleared at the end on every path.
         */
        override fun onResume2() {
            val srcAddition = weatherView?.srcAdditionInfo
            LogUtils.debug(
                TAG,
                "FlipWeatherEngine - resume(): isPausedSecDisplayOn = $pausedSecDisplayOn, fullAodVisible = $fullAodVisible, " +
                    "localType = $localWeatherType, preserve = ${weatherView?.preserveEGLContextOnPause}, " +
                    "dstType = ${weatherView?.dstEffectType}, srcType = ${weatherView?.srcEffectType}, sunriseTime = ${srcAddition?.timeInfo?.sunriseTime}, " +
                    "sunsetTime = ${srcAddition?.timeInfo?.sunsetTime}, currentTime = ${srcAddition?.timeInfo?.currentTime}, sunriseType = ${srcAddition?.sunriseType}, " +
                    "sunsetType = ${srcAddition?.sunsetType}, phoneFoldState = ${srcAddition?.phoneFoldState}"
            )
            super.onResume2()
            weatherHandler.removeCallbacks(releaseEglRunnable)
            if (!isPreview) {
                // A source effect type of 0 is what makes the request skip caching (force true).
                val force = (weatherView?.srcEffectType == 0)
                if (isFullAodEnabled && fullAodVisible) {
                    LogUtils.debug(TAG, "FlipWeatherEngine - resume(): enter Aod, force = $force")
                    // After a pause on display 1, a non-forced resume only shows the surface again
                    // and requests nothing.
                    if (pausedSecDisplayOn) {
                        if (force) {
                            resumeWeatherView()
                            requestAndUpdateWeather(true, true)
                        } else {
                            showSurface()
                        }
                    } else {
                        resumeWeatherView()
                        requestAndUpdateWeather(force, true)
                    }
                } else {
                    LogUtils.debug(TAG, "FlipWeatherEngine - resume(): force = $force")
                    if (pausedSecDisplayOn) {
                        if (force) {
                            weatherView?.onResume()
                            requestAndUpdateWeather(true, false)
                        } else {
                            showSurface()
                        }
                    } else {
                        weatherView?.onResume()
                        requestAndUpdateWeather(force, false)
                    }
                }
            } else {
                // Previews always force a fresh non-AOD request.
                requestAndUpdateWeather(true, false)
            }
            pausedSecDisplayOn = false
        }

        override fun onAodFullScreenOffToDoze() {
            LogUtils.debug(TAG, "FlipWeatherEngine aodFullScreenOffToDoze: ")
            super.onAodFullScreenOffToDoze()
            fullAodVisible = true
            focusedDisplayId = ContextUtils.getDisplay(this@FlipWeatherWallpaper).displayId
            // On display 1 with full AOD off, the surface is hidden, but only once the view no
            // longer keeps its EGL context.
            if (focusedDisplayId == 1 && !isFullAodEnabled) {
                if (weatherView?.preserveEGLContextOnPause == false) {
                    hideSurface()
                }
            }
        }

        override fun onAodFullScreenOffToOn() {
            LogUtils.debug(TAG, "FlipWeatherEngine aodFullScreenOffToOn: ")
            super.onAodFullScreenOffToOn()
            // Leaving AOD to the screen-on state turns off the AOD resume path in onResume2.
            fullAodVisible = false
        }

        override fun onAodFullScreenAodToOn() {
            LogUtils.debug(
                TAG,
                "FlipWeatherEngine aodFullScreenAodToOn: Aod enable = $isFullAodEnabled, focusedDisplay = $focusedDisplayId"
            )
            super.onAodFullScreenAodToOn()
            fullAodVisible = false
            focusedDisplayId = ContextUtils.getDisplay(this@FlipWeatherWallpaper).displayId
            // On display 1 with full AOD on, the view resumes and the ease pause and AOD
            // visibility notice are scheduled as on entering AOD.
            if (isFullAodEnabled && focusedDisplayId == 1) {
                pauseEase()
            }
        }

        /**
         * Resumes the view, re-schedules the ease pause from now, and schedules the AOD visibility
         * notice; the visibility runnable is posted without removing an earlier pending one.
         */
        fun pauseEase() {
            weatherView?.onResume()
            weatherHandler.removeCallbacks(pauseEaseRunnable)
            weatherHandler.postDelayed(pauseEaseRunnable, DELAY_PAUSE_EASE)
            weatherHandler.postDelayed(aodVisibilityRunnable, DELAY_AOD_VISIBILITY)
            LogUtils.debug(TAG, "pauseEase: ")
        }

        override fun onAodFullScreenOnToDozeApp() {
            LogUtils.debug(TAG, "FlipWeatherEngine - aodFullScreenOffToDozeApp(): ")
            super.onAodFullScreenOnToDozeApp()
            fullAodVisible = true
            // Notifies right away only when the view is paused; a resumed view relies on the
            // notice posted when it was resumed.
            if (!isWeatherResume) {
                weatherHandler.post(aodVisibilityRunnable)
            }
        }

        /**
         * Same handling as onAodFullScreenOnToDozeApp.
         */
        override fun onAodFullScreenOnToDozeHome() {
            super.onAodFullScreenOnToDozeHome()
            fullAodVisible = true
            if (!isWeatherResume) {
                weatherHandler.post(aodVisibilityRunnable)
            }
        }

        override fun onAodFullScreenAodToOff() {
            LogUtils.debug(TAG, "FlipWeatherEngine aodFullScreenAodToOff: ")
            super.onAodFullScreenAodToOff()
            fullAodVisible = false
        }

        /**
         * Shows weather type 4 with fixed sunrise and sunset values and the loader's current time;
         * WeatherHandler calls it for no-data and no-location errors.
         */
        fun backToDefaultEffect() {
            val currentTime = WeatherDataLoader.getCurrentTimeInfo()
            val timeInfo = TimeInfo(
                1320,
                600,
                currentTime
            )
            val addition = AdditionInfo(
                EffectDensity.LIGHT,
                timeInfo,
                0
            )
            weatherView?.onResume()
            weatherView?.startWeatherUpdate(
                4,
                addition,
                -1
            )
            postResetColorPicked()
            // The dim then follows the default values too, only when full AOD is on.
            calculateDim(timeInfo, 4)
            weatherHandler.postDelayed(pauseEaseRunnable, DELAY_PAUSE_EASE)
            LogUtils.debug(TAG, "backToDefaultEffect: ")
        }

        /**
         * Only previews register; each call registers the same observer instance again.
         */
        fun registerPermissionObserver() {
            if (isPreview) {
                contentResolver.registerContentObserver(
                    Settings.System.getUriFor("colorful_engine_permissions_changed"),
                    true,
                    permissionObserver
                )
                LogUtils.debug(TAG, "register permission change")
            }
        }

        /**
         * Called for FORCE_UPDATE_RESUME; the effect restarts only if full AOD is still enabled
         * when the message is handled, otherwise only the log line runs.
         */
        fun forceUpdateOnResume(aodWeatherType: Int, addition: AdditionInfo) {
            if (isFullAodEnabled) {
                weatherView?.onResume()
                weatherView?.startWeatherUpdate(
                    aodWeatherType,
                    addition,
                    -1
                )
                postResetColorPicked()
            }
            LogUtils.debug(TAG, "forceUpdateOnResume: ")
        }

        @SuppressLint("NewApi")
        override fun onComputeColors(): WallpaperColors? {
            super.onComputeColors()
            // Uses whatever the last pixel copy left in the bitmap, or the blank initial bitmap
            // before any copy.
            val wallpaperColors: WallpaperColors = WallpaperColors.fromBitmap(pixelBitmap)
            LogUtils.debug(
                TAG,
                "onComputeColors: R = ${wallpaperColors.primaryColor.red() * 255}, " +
                    "G = ${wallpaperColors.primaryColor.green() * 255}, " +
                    "B = ${wallpaperColors.primaryColor.blue() * 255}"
            )
            return wallpaperColors
        }
    }

    /**
     * Main-looper handler that turns request outcomes into engine actions; a weak reference keeps
     * pending messages from holding the engine.
     */
    class WeatherHandler(engine: FlipWeatherEngine) : Handler(Looper.getMainLooper()) {

        private val engineRef = WeakReference<FlipWeatherEngine>(engine)

        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            // Null once the engine has been collected; the matching action is then skipped, but
            // the log line still runs.
            val engine = engineRef.get()
            val message = when (msg.what) {
                MSG_WHAT_DO_UPDATE_ANIM -> {
                    // The obj is the EffectInfo attached when the success callback sent the
                    // message; the same holds for FORCE_UPDATE_RESUME.
                    val info = msg.obj as EffectInfo
                    val addition = WeatherDataLoader.toAdditionInfo(info)
                    engine?.updateAndPauseEase(info.cityWeatherTypeCode, addition)
                    "handleMessage: DO_UPDATE_ANIM = ${info.cityWeatherTypeCode}"
                }

                MSG_WHAT_NO_UPDATE_ANIM -> {
                    engine?.pauseEase()
                    "handleMessage: NO_UPDATE_ANIM"
                }

                MSG_WHAT_FORCE_UPDATE_RESUME -> {
                    val info = msg.obj as EffectInfo
                    val addition = WeatherDataLoader.toAdditionInfo(info)
                    engine?.forceUpdateOnResume(info.cityWeatherTypeCode, addition)
                    "handleMessage: FORCE_UPDATE_RESUME = ${info.cityWeatherTypeCode}"
                }

                MSG_WHAT_ERROR_BIND_FAILED -> {
                    engine?.restoreLastWeather()
                    "handleMessage: ERROR_BIND_FAILED"
                }

                MSG_WHAT_ERROR_NO_LOCATION -> {
                    engine?.backToDefaultEffect()
                    // Only previews also watch the permissions-changed setting, so they can retry
                    // once permission is granted.
                    if (engine?.isPreview == true) {
                        engine.registerPermissionObserver()
                    }
                    "handleMessage: ERROR_NO_LOCATION"
                }

                MSG_WHAT_ERROR_NO_DATA -> {
                    engine?.backToDefaultEffect()
                    "handleMessage: ERROR_NO_DATA"
                }

                else -> return
            }
            // Reached only for handled codes, since unknown codes return early.
            LogUtils.debug(TAG, message)
        }
    }
}
