package config

import android.app.KeyguardManager
import android.content.Context
import android.content.res.Configuration
import app.wallpaper.WallpaperTypeRegistry
import screeninfo.FoldScreenInfo
import screeninfo.ScreenRotationInfo
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Hands configuration, display and power events of the application on to the registered
 * listeners (the render groups of the wallpapers).
 */
object ConfigUtil {
    interface FoldStateListener {
        fun onFoldStateChange(foldScreenInfo: FoldScreenInfo)
    }

    interface DisplayStateCallback {
        fun onDisplayOff()
        fun onDisplayOn()
    }

    interface PowerDisplayListener {
        fun onPowerDisplayEvent(eventType: Int)
    }

    interface ScreenRotationListener {
        fun onScreenRotation(screenRotationInfo: ScreenRotationInfo)
    }

    private val foldListeners = CopyOnWriteArrayList<FoldStateListener>()
    private val displayCallbacks = CopyOnWriteArrayList<DisplayStateCallback>()
    private val powerListeners = CopyOnWriteArrayList<PowerDisplayListener>()
    private val rotationListeners = CopyOnWriteArrayList<ScreenRotationListener>()
    private var lastConfiguration: Configuration? = null

    @JvmStatic
    fun initialize(context: Context) {
        lastConfiguration = Configuration(context.resources.configuration)
    }

    /**
     * A change of the smallest width is a fold or unfold; a change of orientation is a rotation.
     */
    @JvmStatic
    fun onConfigurationChanged(context: Context, newConfig: Configuration) {
        val old = lastConfiguration
        lastConfiguration = Configuration(newConfig)
        if (old == null) return
        val locked = (context.getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager)?.isKeyguardLocked ?: false
        if (old.smallestScreenWidthDp != newConfig.smallestScreenWidthDp) {
            val info = FoldScreenInfo(WallpaperTypeRegistry.currentType(), newConfig.smallestScreenWidthDp < 600, locked)
            foldListeners.forEach { it.onFoldStateChange(info) }
        }
        if (old.orientation != newConfig.orientation) {
            val metrics = context.resources.displayMetrics
            val info = ScreenRotationInfo(
                metrics.widthPixels, metrics.heightPixels, newConfig.densityDpi,
                newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE, locked
            )
            rotationListeners.forEach { it.onScreenRotation(info) }
        }
    }

    @JvmStatic
    fun onPowerDisplayEvent(eventType: Int) = powerListeners.forEach { it.onPowerDisplayEvent(eventType) }

    @JvmStatic
    fun onScreenOff() = displayCallbacks.forEach { it.onDisplayOff() }

    @JvmStatic
    fun onScreenOn() = displayCallbacks.forEach { it.onDisplayOn() }

    @JvmStatic
    fun registerFoldStateListener(listener: FoldStateListener) = foldListeners.addIfAbsent(listener)

    @JvmStatic
    fun unregisterFoldStateListener(listener: FoldStateListener) = foldListeners.remove(listener)

    @JvmStatic
    fun registerDisplayStateCallback(callback: DisplayStateCallback) = displayCallbacks.addIfAbsent(callback)

    @JvmStatic
    fun unregisterDisplayStateCallback(callback: DisplayStateCallback) = displayCallbacks.remove(callback)

    @JvmStatic
    fun registerPowerDisplayListener(listener: PowerDisplayListener) = powerListeners.addIfAbsent(listener)

    @JvmStatic
    fun unregisterPowerDisplayListener(listener: PowerDisplayListener) = powerListeners.remove(listener)

    @JvmStatic
    fun registerScreenRotationListener(listener: ScreenRotationListener) = rotationListeners.addIfAbsent(listener)

    @JvmStatic
    fun unregisterScreenRotationListener(listener: ScreenRotationListener) = rotationListeners.remove(listener)
}
