/*
 * Turns lock-screen, display and power events into scene changes for the given
 * SceneChangeListener. There are three event sources: a keyguard style listener, a listener on the
 * default display, and a callback registered with a bound remote wallpaper service. init must run
 * first. It builds the callbacks, registers the two listeners and binds the service, and the
 * service connection then registers the task callback and relinks if the binder dies. Each event
 * is mapped to a scene id and wrapped in a SceneInfo carrying the previous scene id, an animation
 * flag and the AOD height, then completed by fillSceneInfo before dispatch. release undoes the
 * registrations and resets uiState and the binding fields so that init can run again.
 */
package app.storage

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.hardware.display.DisplayManager
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.RemoteException
import android.os.UserHandle
import android.provider.Settings
import android.view.Display

import com.heytap.colorfulengine.lifecycle.model.SceneInfo
import com.valberen.wallpaperserver.IDyWallpaperProxy
import com.valberen.wallpaperserver.ITaskCallBack

import com.oplus.keyguard.KeyguardStyleListener
import com.oplus.keyguard.KeyguardStyleManager

import app.common.LogUtils
import app.common.ScreenUtil
import app.file.OplusSdkVersion

import config.ConfigUtil

import owner.SceneChangeListener

import screen.ScreenControlUtil

import app.wallpaper.WallpaperTypeRegistry

import compat.ServiceBinderCompat

/**
 * Fields are shared by all the callbacks built in init. Apart from requestUiDeBurnin, the
 * callbacks post their work to the main-looper handler before touching them.
 */
class SmoothTransitionProxy(
    private val context: Context,
    private val smoothTransitionProxy: SceneChangeListener
) {
    private var initialized: Boolean = false
    private var keyguardManager: KeyguardStyleManager? = null
    private var keyguardStateListener: KeyguardStyleListener? = null
    private val handler: Handler = Handler(Looper.getMainLooper())
    /**
     * Set in requestUiDeBurnin to the clock height setting plus translationY, e.g. 120 + 8 = 128.
     * It goes into every SceneInfo built afterwards.
     */
    private var aodHeight = 0

    /**
     * Holds the last keyguard UI state seen by handleUiStateChanged. It is 0 before the first
     * state and after release, and 0 blocks scene dispatch from the task callback.
     */
    private var uiState: Int = 0

    /**
     * Holds the default display state from the previous onDisplayChanged, stored as 0 when the
     * display is unavailable. It is used to detect leaving STATE_OFF.
     */
    private var displayState = 0
    private var displayManager: DisplayManager? = null
    private var displayListener: DisplayManager.DisplayListener? = null
    private var screenOn: Boolean = true

    /**
     * Starts at -1 and becomes the scene id of each dispatched SceneInfo. release does not reset
     * it.
     */
    private var prevSceneId: Int = -1
    /**
     * Persists between events. Every scene dispatch except requestUiDeBurnin's resend passes this
     * value as the SceneInfo animation flag.
     */
    private var animating: Boolean = false

    /**
     * Returns true only when the switch setting is non-zero and getAodState is non-zero. The
     * context parameter is not read.
     */
    private fun isAodEnabled(context: Context): Boolean {
        var aodSettingState = false
        if (getAodState() != 0) {
            aodSettingState = true
        }

        val aodSwitchEnable = isAodSwitchEnabled()
        LogUtils.debug(TAG, "isAodEnabled [aodSettingState:$aodSettingState, aodSwitchEnable:$aodSwitchEnable]")
        return aodSwitchEnable && aodSettingState
    }

    /**
     * True only when the raw AodState setting is 2, which getAodState maps to 3.
     */
    private fun isPanoramicAod(): Boolean {
        return getAodState() == 3
    }

    private fun isAodSwitchEnabled(): Boolean {
        return Settings.Secure.getInt(context.contentResolver, "Setting_AodSwitchEnable", 0) != 0
    }

    /**
     * Maps the raw setting 0, 1, 2 to 1, 2, 3, so 0 means off or unrecognised. For example, raw 1
     * gives 2, raw 5 gives 0, and any raw value gives 0 while the switch is off.
     */
    private fun getAodState(): Int {
        if (!isAodSwitchEnabled()) {
            return 0
        }

        return when (Settings.Secure.getInt(context.contentResolver, "Setting_AodState", 0)) {
            0 -> 1
            1 -> 2
            2 -> 3
            else -> 0
        }
    }

    /**
     * Mutates and returns the same object, reading settings and screen helpers at dispatch time so
     * the info reflects the current state.
     */
    private fun fillSceneInfo(sceneInfo: SceneInfo): SceneInfo {
        sceneInfo.isPanoramicAod = isPanoramicAod()
        sceneInfo.isScreenOn = screenOn
        // The SDK 37 threshold is the same one that decides whether scenes come from
        // onUiStateChanged alone or also from the task callback.
        sceneInfo.enableSceneInfoEvent = OplusSdkVersion.getSdkVersion() >= 37
        sceneInfo.aodType = getAodState()
        sceneInfo.isLock = ScreenUtil.isKeyguardLocked(context)
        sceneInfo.lockClockBottomPos = ScreenUtil.getClockBottomPosition(context)
        return sceneInfo
    }

    /**
     * The listener receives the SceneInfo built with the old prevSceneId, and only then does
     * prevSceneId advance to the new id. Each dispatch also sets screenOn to true.
     */
    private fun dispatchSceneInfo(sceneInfo: SceneInfo) {
        val curSceneId = sceneInfo.sceneId
        smoothTransitionProxy.onSceneChanged(fillSceneInfo(sceneInfo))
        LogUtils.debug(TAG, "onSmoothTransitionProxy [prevSceneId:$prevSceneId sceneInfo:$sceneInfo]")
        prevSceneId = curSceneId
        screenOn = true
    }

    private var wallpaperProxy: IDyWallpaperProxy? = null
    private var taskCallback: ITaskCallBack? = null
    private var deathRecipient: IBinder.DeathRecipient? = null
    private var serviceBound: Boolean = false
    private var serviceConnection: ServiceConnection? = null
    /**
     * Relies on serviceConnection already being set, which init ensures by creating it before the
     * call. The binding uses flag value 1, Context.BIND_AUTO_CREATE, for the user of uid 0, and
     * the result is kept in serviceBound so release knows whether to unbind.
     */
    private fun bindRemoteService(context: Context) {
        val serviceIntent = Intent(context, IDyWallpaperProxy::class.java)
        serviceIntent.setComponent(
            ComponentName(
                "com.android.systemui",
                "com.valberen.wallpaperserver.DyWallpaperService"
            )
        )
        serviceBound = ServiceBinderCompat.bindServiceAsUser(
            context,
            serviceIntent,
            serviceConnection,
            1,
            UserHandle.getUserHandleForUid(0)
        )
        LogUtils.debug(TAG, "bindRemoteService result:" + serviceBound)
    }

    /**
     * Repeated calls do nothing until release clears initialized. Every callback is created before
     * bindRemoteService at the end, so the connection can register taskCallback.
     */
    fun init() {
        if (initialized) {
            return
        }
        initialized = true

        screenOn = !ScreenUtil.isScreenOff(context)

        // On binder death this recipient unlinks, drops the proxy and binds again, and the new
        // onServiceConnected links it and registers taskCallback once more.
        deathRecipient = object : IBinder.DeathRecipient {
            override fun binderDied() {
                LogUtils.debug(TAG, "binder died")
                wallpaperProxy?.asBinder()?.unlinkToDeath(this, 0)
                wallpaperProxy = null
                bindRemoteService(context)
            }
        }

        serviceConnection = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName, service: IBinder) {
                LogUtils.debug(TAG, "on signal ServiceConnected")
                try {
                    // Copying to a local value allows the null check on a mutable field.
                    val recipient: IBinder.DeathRecipient? = deathRecipient
                    if (recipient != null) {
                        service.linkToDeath(recipient, 0)
                    }
                    val proxy = IDyWallpaperProxy.Stub.asInterface(service)
                    // wallpaperProxy is assigned only after register returns. A RemoteException in
                    // linkToDeath or register leaves the field unchanged.
                    proxy?.register(taskCallback)
                    wallpaperProxy = proxy
                } catch (e: RemoteException) {
                    LogUtils.error(TAG, "onServiceConnected error : " + e.message)
                }
            }

            override fun onServiceDisconnected(name: ComponentName) {
                LogUtils.debug(TAG, "onServiceDisConnected")
            }
        }

        // Binder calls on this stub are posted to the main handler, so the shared fields are only
        // touched on that thread.
        taskCallback = object : ITaskCallBack.Stub() {
            override fun onPowerDisplayEvent(eventType: Int) {
                // Power events always reach ConfigUtil, whatever uiState or the SDK version.
                handler.post { handleDevicePowerEvent(eventType) }

                // Scenes come from power events only once a keyguard UI state is known and the SDK
                // is below 37.
                if (uiState != 0 && OplusSdkVersion.getSdkVersion() < 37) {
                    handler.post { handlePowerDisplayEvent(eventType) }
                } else {
                    LogUtils.warn(TAG, "onKeyguardEvent preState UI_STATE_INIT or Close")
                }
            }

            private fun handleDevicePowerEvent(eventType: Int) {
                LogUtils.debug(TAG, "DeviceManager onPowerDisplayEvent [eventType:$eventType]")
                ConfigUtil.onPowerDisplayEvent(eventType)
            }

            private fun handlePowerDisplayEvent(eventType: Int) {
                LogUtils.debug(TAG, "onPowerDisplayEvent [eventType:$eventType]")
                val isAodEnabled = isAodEnabled(context)

                // Only event types 1 and 2 produce a scene, with the same id as the event; any
                // other event is dropped.
                val sceneId = when (eventType) {
                    1 -> 1
                    2 -> 2
                    else -> -1
                }

                if (sceneId != -1) {
                    // For event 1 or 2 this yields true when AOD is enabled and false otherwise,
                    // e.g. event 2 with the switch off gives false. Tablets then force true.
                    animating = if ((eventType == 1 && isAodEnabled) || (eventType == 2 && isAodEnabled)) {
                        true
                    } else if ((eventType != 1 || isAodEnabled) && (eventType != 2 || isAodEnabled)) {
                        animating
                    } else {
                        false
                    }
                    if (ScreenUtil.isTablet()) {
                        animating = true
                    }
                    dispatchSceneInfo(SceneInfo(prevSceneId, sceneId, animating, aodHeight))
                }
            }

            override fun onKeyguardEvent(eventType: Int) {
                // Keyguard events produce scenes only below SDK 37 and after a UI state is known.
                val sceneEventEnabled = if (OplusSdkVersion.getSdkVersion() < 37) 0 else 1
                if (uiState != 0 && sceneEventEnabled == 0) {
                    handler.post { handleKeyguardEvent(eventType) }
                } else {
                    LogUtils.warn(TAG, "onKeyguardEvent preState UI_STATE_INIT or Close")
                }
            }

            private fun handleKeyguardEvent(eventType: Int) {
                LogUtils.debug(TAG, "onKeyguardEvent [eventType:$eventType]")
                val sceneId = when (eventType) {
                    // Events 1, 2 and 4 all become scene 3 and are always dispatched as animating.
                    1, 2, 4 -> 3
                    else -> -1
                }
                if (sceneId != -1) {
                    animating = true
                    dispatchSceneInfo(SceneInfo(prevSceneId, sceneId, animating, aodHeight))
                }
            }
        }

        displayListener = object : DisplayManager.DisplayListener {
            override fun onDisplayAdded(displayId: Int) {
            }

            // Always queries the default display, whatever displayId reported the change.
            override fun onDisplayChanged(displayId: Int) {
                val state = displayManager?.getDisplay(Display.DEFAULT_DISPLAY)?.state
                LogUtils.debug(TAG, "onDisplayChanged state:" + state + ", displayId:" + displayId + ", isScreenOn:" + screenOn + " ")
                // screenOn makes sure onScreenOff fires only on the transition into STATE_OFF.
                if (state != null && state == Display.STATE_OFF && screenOn) {
                    screenOn = false
                    ConfigUtil.onScreenOff()
                }
                // Fires onScreenOn when the previous state was OFF and the new one is not, e.g.
                // OFF to ON. Since displayState starts at 0, the first change cannot trigger it.
                if (displayState == Display.STATE_OFF && (state == null || state != Display.STATE_OFF)) {
                    screenOn = true
                    ConfigUtil.onScreenOn()
                }
                displayState = state ?: 0
            }

            override fun onDisplayRemoved(displayId: Int) {
            }
        }

        // Registers only once, with callbacks delivered on the main handler.
        if (displayManager == null) {
            val service = context.getSystemService(Context.DISPLAY_SERVICE)
            displayManager = service as DisplayManager
            displayManager?.registerDisplayListener(displayListener, handler)
        }

        keyguardStateListener = object : KeyguardStyleListener {
            override fun onUiStateChanged(state: Int, anim: Boolean) {
                handler.post { handleUiStateChanged(state, anim) }
            }

            private fun handleUiStateChanged(state: Int, anim: Boolean) {
                LogUtils.debug(TAG, "onUiStateChanged [uiState:$state, anim:$anim]")

                animating = anim
                if (ScreenUtil.isTablet()) {
                    animating = true
                }
                val sceneEventEnabled = if (OplusSdkVersion.getSdkVersion() < 37) 0 else 1

                // The first three cases apply to the first state after init or release on any SDK.
                // States 3 to 6 only map later on SDK 37 and above. For example, below 37 a change
                // from uiState 2 to state 3 gives -1, while on 37 or later state 5 gives scene 1.
                val sceneId = when {
                    state == 3 && uiState == 0 -> 1
                    state == 2 && uiState == 0 -> 2
                    state == 1 && uiState == 0 -> 3
                    (state == 3 || state == 4 || state == 5 || state == 6) && sceneEventEnabled != 0 -> 1
                    state == 2 && sceneEventEnabled != 0 -> 2
                    state == 1 && sceneEventEnabled != 0 -> 3
                    else -> -1
                }
                if (sceneId != -1) {
                    dispatchSceneInfo(SceneInfo(prevSceneId, sceneId, animating, aodHeight))
                }
                // Updated after the mapping, so the checks above see the previous state.
                uiState = state
            }

            override fun requestUiDeBurnin(translationX: Int, translationY: Int, duration: Int) {
                // A missing or non-numeric setting counts as 0.
                val aodClockHeight = Settings.System.getString(context.contentResolver, "oplus_keyguardstyle_aod_clock_height") ?: "0"
                val aodAodTranslationHeight = aodClockHeight.toIntOrNull() ?: 0
                aodHeight = aodAodTranslationHeight + translationY
                LogUtils.debug(TAG, "requestUiDeBurnin [sceneId:$prevSceneId, translationX:$translationX, translationY:$translationY, duration:$duration, clockHeight$aodClockHeight, aodHeight:$aodHeight]")
                // Only while the current scene is 1, resends that scene with animation off and the
                // new height. This bypasses dispatchSceneInfo, so neither prevSceneId nor screenOn
                // changes.
                if (prevSceneId == 1) {
                    smoothTransitionProxy.onSceneChanged(fillSceneInfo(SceneInfo(prevSceneId, prevSceneId, false, aodHeight)))
                }
            }
        }
        val styleManager = KeyguardStyleManager.getInstance(context)
        styleManager.addListener(keyguardStateListener)
        keyguardManager = styleManager

        // Shares the manager with ScreenControlUtil; release clears it.
        ScreenControlUtil.keyguardStyleManager = styleManager
        bindRemoteService(context)
        LogUtils.debug(TAG, "SmoothTransitionImpl init")
    }

    /**
     * Does nothing unless init ran. It removes the listeners before tearing down the remote
     * binding.
     */
    fun release(context: Context) {
        if (!initialized) {
            return
        }
        LogUtils.debug(TAG, "SmoothTransitionImpl release")

        keyguardManager?.removeListener(keyguardStateListener)
        keyguardStateListener = null

        ScreenControlUtil.keyguardStyleManager = null

        displayManager?.unregisterDisplayListener(displayListener)
        displayListener = null
        displayManager = null

        try {
            // Unlinking first keeps binderDied from rebinding after release.
            deathRecipient?.let {
                wallpaperProxy?.asBinder()?.unlinkToDeath(it, 0)
            }

            wallpaperProxy?.unregister(taskCallback)
        } catch (e: RemoteException) {
            LogUtils.errorWithCause(TAG, "onDestroy unregister callback error: " + e.message, e)
        }

        try {
            // Unbinds only if binding reported success, and logs the IllegalArgumentException that
            // unbindService throws for an unknown connection.
            if (serviceBound) {
                serviceConnection?.let { context.unbindService(it) }
            }
        } catch (e: IllegalArgumentException) {
            LogUtils.errorWithCause(TAG, "onDestroy unbindService error: " + e.message, e)
        }

        initialized = false
        // screenOn is re-read, while prevSceneId, animating, aodHeight and displayState keep their
        // values for the next init.
        screenOn = !ScreenUtil.isScreenOff(context)
        WallpaperTypeRegistry.setCurrentType(-1)
        uiState = 0

        serviceBound = false
        wallpaperProxy = null
        // Clearing these lets the next init rebuild every callback and binding.
        taskCallback = null
        serviceConnection = null
        deathRecipient = null
    }

    companion object {
        private const val TAG = "SmoothTransitionProxy"

        // Maps a keyguard UI state to the scene id dispatched for it, or -1 if none.
        fun toSceneId(uiState: Int): Int {
            // Uses the same table as the SDK 37 and later cases of handleUiStateChanged, without
            // the uiState 0 cases. For example, state 5 gives 1 and state 0 gives -1.
            return when (uiState) {
                1 -> 3
                2 -> 2
                3, 4, 5, 6 -> 1
                else -> -1
            }
        }
    }
}
