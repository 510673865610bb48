/*
 * Keeps a wallpaper element's blank screen region in step with secure settings, moves that region
 * with a spring, and passes system state on to hooks that subclasses override. Construction reads
 * the region and three flags from the variable manager, then registers four settings observers
 * whose callbacks run on the main looper; onDestroy or onSurfaceDestroy unregisters them. A region
 * change goes from its observer into the spring, and each spring step rewrites emptyRect and calls
 * onEmptyRectChanged. Drawing is frame-driven: requestRender schedules one Choreographer callback
 * that calls onDrawFrame. Power display events are mapped onto the AOD flags and hooks on the main
 * thread.
 */
package com.heytap.colorfulengine.wallpaper.rendertype.stickwallpaper.element

import android.content.Context
import android.database.ContentObserver
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.TextUtils
import android.view.Choreographer
import android.view.MotionEvent
import android.view.SurfaceHolder

import androidx.dynamicanimation.animation.DynamicAnimation
import androidx.dynamicanimation.animation.FloatValueHolder
import androidx.dynamicanimation.animation.SpringAnimation
import androidx.dynamicanimation.animation.SpringForce

import com.heytap.colorfulengine.wallpaper.CwpManager
import com.heytap.colorfulengine.wallpaper.rendertype.interactivevideo.ScreenAndKeyGuardConstants
import com.heytap.colorfulengine.wallpaper.rendertype.stickwallpaper.ParamsBean
import com.oplus.weatherservicesdk.model.EffectInfo

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

import app.common.LogUtils
import app.common.WeatherDataLoader

import java.io.File

/**
 * The base class only keeps shared state and routes events; every open hook except the lifecycle
 * ones is empty here, so behaviour comes from the subclass.
 */
open class BaseStickElement(
    protected val context: Context,
    protected val paramsBean: ParamsBean
) : DynamicAnimation.OnAnimationUpdateListener, Choreographer.FrameCallback {
    companion object {
        const val AOD_ANIM_DELAY_TIME = 500L // AOD 动画的延时

        private const val TAG = "BaseStickElement"

        /**
         * Used when not full screen, and kept as is when the setting is missing or has fewer than
         * four values; it is copied before use, so the shared instance is never changed.
         */
        private val DEFAULT_EMPTY_RECT = Rect(0, 324, 382, 631)
        /**
         * Replaces the setting entirely when is_full_screen is "1.0".
         */
        private val FULL_SCREEN_RECT = Rect(0, 0, 382, 720)

        private const val BLANK_SETTINGS =
            "com.oplus.secondaryhome.kgd.blank" // Launcher存储的空白区域
        private const val OPLUS_SYSTEM_FOLDING_MODE = "oplus_system_folding_mode"
        private const val MINI_APP_STATE = "open_or_exit_mini_app"
        private const val MINI_LAUNCHER_STATE = "open_or_exit_mini_launcher"
    }

    /**
     * Observers deliver onChange through this handler and handlePowerDisplayEvent posts to it, so
     * those state changes all run on the main thread.
     */
    val mainHandler = Handler(Looper.getMainLooper())

    var visible = false // 主体可见性
        protected set

    var isAodVisible = false // AOD 可见性
        protected set

    protected var isDestroyed = false

    /**
     * loadEmptyRect reassigns this on every region load, so it reflects the variable at the last
     * load.
     */
    protected var isFullScreen = false // 是否支持全面屏
    protected var isScreenOffToOn = false // 是否是屏幕从暗屏到亮屏
    protected var isResponseBatteryState = false // 是否响应低电量模式

    private var surfaceWidth = 0
    private var surfaceHeight = 0

    // 是否是 AOD 动画
    protected var isSupportOneShotToTheEnd = false

    // 创建弹性动画
    private val translateAnimation = SpringAnimation(FloatValueHolder()).apply {
        // The spring animates only the vertical centre of emptyRect; a damping ratio below 1 lets
        // it overshoot slightly before settling, and each step calls onAnimationUpdate on this
        // element.
        val springForce = SpringForce()
        springForce.dampingRatio = 0.75f
        springForce.stiffness = 200f
        spring = springForce
        addUpdateListener(this@BaseStickElement)
    }

    protected var isEnterMiniLauncher = false // 是否进入小橙屏

    /**
     * Read from the shared manager on each access and never cached.
     */
    val isUpdatingStickRes: Boolean
        // 资源是否更新中
        get() = CwpManager.getInstance().isUpdatingStickRes

    // 被遮挡的区域. 默认为 DEFAULT_EMPTY_RECT. 空白则为surfaceSize.
    protected var emptyRect = Rect()

    /**
     * Stored apart from emptyRect because onAnimationUpdate rebuilds top and bottom around the
     * animated centre from this value.
     */
    private var emptyHeight = 0

    /**
     * Stays -1 until an observer reports a value, so isMiniAppStateOn is false before the first
     * change.
     */
    private var miniAppState = -1

    private var phoneFoldStatus = -1

    /**
     * Reloads the region whenever the blank setting changes; the horizontal edges jump at once,
     * while the vertical position is animated.
     */
    private val emptyRectObserver = object : ContentObserver(mainHandler) {
        override fun onChange(selfChange: Boolean) {
            super.onChange(selfChange)
            val newEmptyRect = loadEmptyRect()
            // The comparison covers all four edges, but emptyRect's top and bottom may be
            // mid-animation, so an unchanged setting can still pass while the spring is moving.
            if (newEmptyRect == emptyRect) {
                LogUtils.debug(TAG, "empty rect change to same")
                return
            }
            // Set before the spring starts so the next updates already use the new height.
            emptyHeight = newEmptyRect.height()
            LogUtils.debug(TAG, "empty rect$emptyRect change to : $newEmptyRect $selfChange")
            emptyRect.left = newEmptyRect.left
            emptyRect.right = newEmptyRect.right
            translateAnimation.animateToFinalPosition(newEmptyRect.centerY().toFloat())
        }
    }

    // 监听小程序打开/退出状态
    private val miniAppObserver = object : ContentObserver(mainHandler) {
        override fun onChange(selfChange: Boolean) {
            super.onChange(selfChange)
            // A missing setting reads as -1.
            val state = Settings.Secure.getInt(context.contentResolver, MINI_APP_STATE, -1)
            LogUtils.debug(TAG, "$MINI_APP_STATE: $state")
            onMiniAppStateChange(state)
        }
    }

    // 监听进入小橙屏状态
    private val miniLauncherObserver = object : ContentObserver(mainHandler) {
        override fun onChange(selfChange: Boolean) {
            super.onChange(selfChange)
            val state = Settings.Secure.getInt(context.contentResolver, MINI_LAUNCHER_STATE, -1)
            LogUtils.debug(TAG, "$MINI_LAUNCHER_STATE: $state")
            onMiniLauncherStateChange(state)
        }
    }

    // 监听折叠屏状态
    private val foldModeObserver = object : ContentObserver(mainHandler) {
        override fun onChange(selfChange: Boolean) {
            super.onChange(selfChange)
            // Unlike the other three keys, this one is read from the global table, not the secure
            // table.
            val state = Settings.Global.getInt(context.contentResolver, OPLUS_SYSTEM_FOLDING_MODE, -1)
            LogUtils.debug(TAG, "$OPLUS_SYSTEM_FOLDING_MODE: $state")
            onPhoneFoldStateChange(state)
        }
    }

    /**
     * emptyRect and emptyHeight must be set before the spring's start value, because that value is
     * the rect's centre.
     */
    init {
        emptyRect = loadEmptyRect()
        emptyHeight = emptyRect.height()
        // With the default rect, the centre is (324 + 631) / 2 = 477.
        translateAnimation.setStartValue(emptyRect.centerY().toFloat())
        // 注册设置项的监听
        context.contentResolver.registerContentObserver(
            Settings.Secure.getUriFor(BLANK_SETTINGS), true, emptyRectObserver
        )
        context.contentResolver.registerContentObserver(
            Settings.Secure.getUriFor(MINI_APP_STATE), true, miniAppObserver
        )
        context.contentResolver.registerContentObserver(
            Settings.Secure.getUriFor(MINI_LAUNCHER_STATE), true, miniLauncherObserver
        )
        context.contentResolver.registerContentObserver(
            Settings.Global.getUriFor(OPLUS_SYSTEM_FOLDING_MODE), true, foldModeObserver
        )
        // Only the exact string "1.0" enables a flag; "1" or a null variable manager leaves it
        // false.
        isFullScreen = TextUtils.equals(paramsBean.variableManager?.getValue("is_full_screen"), "1.0")
        isResponseBatteryState =
            TextUtils.equals(paramsBean.variableManager?.getValue("is_response_battery_state_change"), "1.0")
        // 实时画面 AOD 动画
        isSupportOneShotToTheEnd =
            TextUtils.equals(paramsBean.variableManager?.getValue("isSupportOneShotToTheEnd"), "1.0")
    }

    // 将 "left top right bottom" 格式的字符串解析到 rect
    private fun String.coverToRect(rect: Rect) {
        // Tokens after the fourth are ignored; fewer than four leave the rect untouched, so the
        // default edges remain.
        val texts = this.split(" ")
        if (texts.size < 4) return
        rect.left = texts[0].toInt()
        rect.top = texts[1].toInt()
        rect.right = texts[2].toInt()
        rect.bottom = texts[3].toInt()
    }

    // 加载原生桌面存储的空白区域
    private fun loadEmptyRect(): Rect {
        // This also updates the isFullScreen field as a side effect, even when the caller only
        // needs the rect.
        isFullScreen = TextUtils.equals(paramsBean.variableManager?.getValue("is_full_screen"), "1.0")
        val emptyRect = if (isFullScreen) {
            Rect(FULL_SCREEN_RECT)
        } else {
            Rect(DEFAULT_EMPTY_RECT).also {
                // When the setting is null, nothing is parsed and the default rect is returned.
                Settings.Secure.getString(context.contentResolver, BLANK_SETTINGS)?.coverToRect(it)
                    ?: LogUtils.debug(TAG, "load empty rect: BLANK_SETTINGS is null.")
            }
        }

        LogUtils.debug(TAG, "load empty rect: $emptyRect, isFullScreen = $isFullScreen")

        return emptyRect
    }

    /**
     * Picks startRain or stopRain from the weather reply and runs it through the external command,
     * then calls the optional callback.
     */
    fun updateWeatherData(callback: (() -> Unit)?) {
        // 根据天气通知下雨或停止下雨
        fun updateRainState(info: EffectInfo?) {
            // A failed request passes null here, so a failure always stops the rain.
            val command = if (info != null && WeatherDataLoader.isCloudyWeather(info.cityWeatherTypeCode)) {
                "startRain" // 下雨
            } else {
                "stopRain"  // 不下雨
            }
            paramsBean.externalCommand?.execute(command)
            LogUtils.debug(TAG, "updateWeatherData: $command")
        }

        // Each call starts a new MainScope coroutine on the IO dispatcher to issue the request.
        MainScope().launch(Dispatchers.IO) {
            WeatherDataLoader.requestWeatherData(context, true, { useCache, info ->
                LogUtils.debug(
                    TAG,
                    if (info != null) {
                        "updateWeatherData onSuccess: useCache = $useCache, weatherType = ${info.cityWeatherTypeCode}"
                    } else {
                        "updateWeatherData onSuccess: No info."
                    }
                )
                updateRainState(info)
                // The callback runs after the command, exactly once per reply, on both the success
                // and the failure path.
                callback?.invoke()
            }, { message ->
                LogUtils.debug(TAG, "updateWeatherData onFail: $message")
                updateRainState(null)
                callback?.invoke()
            })
        }
    }

    override fun onAnimationUpdate(animation: DynamicAnimation<*>?, value: Float, velocity: Float) {
        // With height 307 and centre 477, top = 477 - 153 = 324 and bottom = 477 + 153 = 630,
        // because integer halving drops the odd pixel.
        val top = value.toInt()
        emptyRect.apply {
            this.top = top - emptyHeight / 2
            bottom = top + emptyHeight / 2
        }
        onEmptyRectChanged()
    }

    open fun onEmptyRectChanged() {}

    /**
     * AOD动画到常亮
     */
    open fun onAodToBrightScreen() {
    }

    /**
     * 常亮到AOD动画
     */
    open fun onBrightScreenToAod() {
    }

    /**
     * 点击
     */
    open fun onClick(event: MotionEvent) {}

    /**
     * 疯狂点击
     */
    open fun onCrazyClick() {}

    /**
     * Setting the flag makes requestRender and the variable listeners ignore later calls.
     */
    open fun onDestroy() {
        isDestroyed = true
        context.contentResolver.unregisterContentObserver(emptyRectObserver)
        context.contentResolver.unregisterContentObserver(miniAppObserver)
        context.contentResolver.unregisterContentObserver(miniLauncherObserver)
        context.contentResolver.unregisterContentObserver(foldModeObserver)
    }

    open fun onDrawFrame() {}

    open fun onMiniAppStateChange(miniAppState: Int) {
        LogUtils.debug(TAG, "onMiniAppStateChange: $miniAppState")
        this.miniAppState = miniAppState
    }

    open fun onMiniLauncherStateChange(state: Int) {
        LogUtils.debug(TAG, "onMiniLauncherStateChange: $state")
        // Only the value 1 counts as entered; -1 and 0 both clear the flag.
        isEnterMiniLauncher = state == 1
    }

    open fun onPause() {
        // isScreenOffToOn is cleared here and set again only by the OFF_TO_ON power event.
        visible = false
        isScreenOffToOn = false
    }

    open fun onPhoneFoldStateChange(phoneFoldStatus: Int) {
        LogUtils.debug(TAG, "onPhoneFoldStateChange: $phoneFoldStatus")
        this.phoneFoldStatus = phoneFoldStatus
    }

    open fun onResume() {
        visible = true
    }

    open fun onSurfaceCreate(holder: SurfaceHolder) {
    }

    open fun onSurfaceChange(holder: SurfaceHolder, surfaceWidth: Int, surfaceHeight: Int) {
        this.surfaceWidth = surfaceWidth
        this.surfaceHeight = surfaceHeight
        // The surface size is used only when the region is empty in either dimension; for example,
        // the setting "0 0 0 0" yields a zero-size rect, which becomes 0, 0, surfaceWidth,
        // surfaceHeight.
        if (emptyRect.width() == 0 || emptyRect.height() == 0) {
            emptyRect.set(0, 0, surfaceWidth, surfaceHeight)
            emptyHeight = emptyRect.height()
            onEmptyRectChanged()
        }
    }

    /**
     * Unregisters the same observers as onDestroy but leaves isDestroyed false, so rendering can
     * still be requested afterwards.
     */
    open fun onSurfaceDestroy() {
        context.contentResolver.unregisterContentObserver(emptyRectObserver)
        context.contentResolver.unregisterContentObserver(miniAppObserver)
        context.contentResolver.unregisterContentObserver(miniLauncherObserver)
        context.contentResolver.unregisterContentObserver(foldModeObserver)
    }

    fun requestRender() {
        if (isDestroyed) {
            LogUtils.error(TAG, "Cannot render because element is destroyed.")
            return
        }
        // Removing the callback before posting means repeated requests within one frame produce a
        // single onDrawFrame.
        Choreographer.getInstance().removeFrameCallback(this)
        Choreographer.getInstance().postFrameCallback(this)
    }

    fun setAodVisibility(isAodVisible: Boolean) {
        this.isAodVisible = isAodVisible
    }

    /**
     * Frame callbacks run once, so a subclass must call requestRender again to get the next frame.
     */
    override fun doFrame(frameTimeNanos: Long) {
        onDrawFrame()
    }

    /**
     * 获取资源文件路径
     */
    fun getVideoFilePath(fileName: String): String {
        // For example, dir "/a" and file "b.mp4" give "/a/b.mp4" on Android.
        return paramsBean.dir + File.separatorChar + fileName
    }

    /**
     * 当前素材是否支持AOD动画
     */
    fun isElementAodEnable(): Boolean {
        // 实时画面 AOD 动画
        return isSupportOneShotToTheEnd
    }

    /**
     * 系统支持AOD动画
     */
    fun isSystemAodEnable(): Boolean {
        // A missing setting reads as 0, which disables AOD.
        val aodSwitchEnable = Settings.Secure.getInt(context.contentResolver, "Setting_Sub_AodSwitchEnable", 0)
        val aodFullScreen = Settings.Secure.getInt(context.contentResolver, "Setting_Sub_AodFullScreen", 0)
        return aodSwitchEnable == 1 && aodFullScreen == 1
    }

    /**
     * 是否支持AOD动画
     */
    fun isSupportAodAnim(): Boolean {
        // True only when both the material flag and the two system settings are on.
        return isElementAodEnable() && isSystemAodEnable()
    }

    fun addVariableChangeListener(value: String, variableChangeListener: (String) -> Unit) {
        // The destroyed check runs on every change, so listeners that are still registered go
        // quiet after onDestroy.
        paramsBean.variableManager?.addListener(value) { _, newValue ->
            LogUtils.debug(TAG, "onVariableChange $value = $newValue")
            if (!isDestroyed) {
                variableChangeListener.invoke(newValue)
            } else {
                LogUtils.error(TAG, "Ignore variable change because element has been destroy.")
            }
        }
    }

    fun handlePowerDisplayEvent(event: Int) {
        // Posting to the front of the queue runs the handler before other pending main-thread
        // messages; the doze setting is read when the handler runs, not when the event arrives.
        mainHandler.postAtFrontOfQueue {
            val isFullScreenAod2 = Settings.Secure.getInt(context.contentResolver, "sub_display_aod_on_to_doze_switch", 0) == 1
            LogUtils.debug(TAG, "handlePowerDisplayEvent: ${ScreenAndKeyGuardConstants.valueToString(event)}, isFullScreenAod2 = $isFullScreenAod2")

            when (event) {
                // The HOME variant always marks AOD visible but runs the transition only when the
                // setting is on; the APP variant hides AOD when the setting is off.
                ScreenAndKeyGuardConstants.ON_FULLSCREEN_AOD_ON_TO_DOZE_HOME -> {
                    setAodVisibility(true)
                    if (isFullScreenAod2) {
                        onBrightScreenToAod()
                    }
                }
                ScreenAndKeyGuardConstants.ON_FULLSCREEN_AOD_ON_TO_DOZE_APP -> {
                    if (isFullScreenAod2) {
                        setAodVisibility(true)
                        onBrightScreenToAod()
                    } else {
                        setAodVisibility(false)
                    }
                }
                ScreenAndKeyGuardConstants.ON_FULLSCREEN_AOD_OFF_TO_DOZE -> {
                    setAodVisibility(true)
                }
                // Visibility is cleared before the hook runs, so the subclass sees isAodVisible as
                // false.
                ScreenAndKeyGuardConstants.ON_FULLSCREEN_AOD_AOD_TO_ON -> {
                    setAodVisibility(false)
                    onAodToBrightScreen()
                }
                ScreenAndKeyGuardConstants.ON_FULLSCREEN_AOD_AOD_TO_OFF -> {
                    setAodVisibility(false)
                }
                ScreenAndKeyGuardConstants.ON_FULLSCREEN_AOD_OFF_TO_ON -> {
                    isScreenOffToOn = true
                }
            }
        }
    }

    fun isMiniAppStateOn(): Boolean {
        // Only the value 0 counts as on; the initial -1 reads as off.
        return miniAppState == 0
    }

    fun phoneFoldStatus(): Boolean {
        // True only when the observed fold state is 0; the initial -1 gives false.
        return phoneFoldStatus == 0
    }
}
