/*
 * Keeps one process-wide instance that listens to a KeyguardStyleManager and passes its UI state
 * changes and de-burn-in requests on to registered OneShotStateObserver objects. Registering the
 * first observer subscribes to the keyguard manager, watches the auto-play system setting and
 * posts a main-thread check that writes Setting_Aod_ShowWallpaper and may force the state.
 * Removing the last observer undoes that setup. State changes reach observers through
 * mainThreadHandler, while de-burn-in requests are forwarded on the calling thread.
 */
package com.heytap.colorfulengine.wallpaper.rendertype.oneshotwallpaper

import android.content.Context
import android.content.pm.PackageManager
import android.database.ContentObserver
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.provider.Settings
import app.common.LogUtils
import app.common.ScreenUtil
import app.common.SettingsUtil
import app.common.UIFirstUtil
import com.heytap.colorfulengine.wallpaper.rendertype.superwallpaper.SuperWallpaperUtils
import com.oplus.keyguard.KeyguardStyleListener
import com.oplus.keyguard.KeyguardStyleManager

class OneshotManager private constructor(private val context: Context) : KeyguardStyleListener {
    /**
     * Latest distinct state, either reported by the keyguard listener or forced by
     * initAodShowWallpaper; it starts at 0.
     */
    var state: Int = 0
        private set

    /**
     * Value that state held before its last change, so after any change preState and state differ.
     */
    var preState: Int = 0
        private set

    /**
     * Whether this list is empty decides when onInit and onDestroy run, and callbacks go out in
     * registration order.
     */
    private val observers: ArrayList<OneShotStateObserver> = ArrayList()
    private var keyguardStyleManager: KeyguardStyleManager? = null

    private val mainThreadHandler: Handler = Handler(Looper.getMainLooper())

    private var pictorialSettingsObserver: ContentObserver? = null

    /**
     * Cached auto-play setting: the content observer compares against it to skip unchanged values,
     * and a value of 1 blocks de-burn-in forwarding.
     */
    private var pictorialAutoPlayValue = 0

    companion object {
        private const val TAG = "OneshotManager"

        @Volatile
        private var instance: OneshotManager? = null

        /**
         * Double-checked locking on the volatile field, keeping the application context or the
         * given context when that is null.
         */
        fun getInstance(context: Context): OneshotManager =
            instance ?: synchronized(this) {
                instance ?: OneshotManager(context.applicationContext ?: context).also {
                    instance = it
                }
            }
    }

    private fun getKeyguardStyleManager(): KeyguardStyleManager =
        keyguardStyleManager ?: synchronized(this) {
            keyguardStyleManager ?: KeyguardStyleManager.getInstance(context).also {
                keyguardStyleManager = it
            }
        }


    /**
     * A single stored Runnable lets postInitAodShowWallpaper remove pending copies; a null manager
     * means onDestroy has run, so a run queued before teardown does nothing.
     */
    private val initAodShowWallpaperRunnable: Runnable = Runnable {
        if (keyguardStyleManager == null) {
            return@Runnable
        }

        initAodShowWallpaper()
    }

    /**
     * Rereads the setting instead of the cache. For example, value 0 with SystemUI support writes
     * 1 and, if the screen is off and state is not 3, calls onUiStateChanged(3, true). Any other
     * combination writes 0 and moves state 3 back to 2 without animation.
     */
    private fun initAodShowWallpaper() {
        val pictorialAutoPlayValue: Int = SettingsUtil.getSystemInt(context.contentResolver, "oplus_customize_pictorial_auto_play", 0)
        val isSystemUISupported: Boolean = isSystemUISupported()

        LogUtils.debug(TAG, "initAodShowWallpaper pictorialAutoPlayValue=$pictorialAutoPlayValue isSystemUISupported=$isSystemUISupported")

        if (pictorialAutoPlayValue == 0 && isSystemUISupported) {
            SettingsUtil.putSystemInt(context.contentResolver, "Setting_Aod_ShowWallpaper", 1)

            if (state != 3 && ScreenUtil.isScreenOff(context)) {
                LogUtils.info(TAG, "initAodShowWallpaper aod show wallpaper and change to aod state!")
                onUiStateChanged(3, true)
            }
        } else {
            SettingsUtil.putSystemInt(context.contentResolver, "Setting_Aod_ShowWallpaper", 0)

            if (state == 3) {
                LogUtils.info(TAG, "initAodShowWallpaper aod hide wallpaper and change to keyguard state!")
                onUiStateChanged(2, false)
            }
        }
    }

    private fun initPicObserver() {
        if (pictorialSettingsObserver != null) {
            return
        }

        pictorialSettingsObserver = object : ContentObserver(mainThreadHandler) {
            override fun onChange(selfChange: Boolean) {
                val value: Int = SettingsUtil.getSystemInt(context.contentResolver, "oplus_customize_pictorial_auto_play", 0)

                LogUtils.debug(TAG, "oplus_customize_pictorial_auto_play value = $value pictorialAutoPlayValue = $pictorialAutoPlayValue")

                // onChange can fire without the value changing; returning here avoids a needless
                // recheck.
                if (pictorialAutoPlayValue == value) {
                    return
                }

                pictorialAutoPlayValue = value
                postInitAodShowWallpaper()
            }
        }.also {
            context.contentResolver.registerContentObserver(Settings.System.getUriFor("oplus_customize_pictorial_auto_play"), true, it)
        }

        // Seeds the cache so the first onChange compares against the current value.
        pictorialAutoPlayValue = SettingsUtil.getSystemInt(context.contentResolver, "oplus_customize_pictorial_auto_play", 0)

        LogUtils.debug(TAG, "initPicObserver pictorialAutoPlayValue = $pictorialAutoPlayValue")
    }

    /**
     * Reads the support_theme_oneshot meta-data flag of SystemUI; a missing package or null
     * metaData throws inside runCatching and yields false.
     */
    private fun isSystemUISupported(): Boolean =
        runCatching {
            val metaData = context.packageManager.getApplicationInfo("com.android.systemui", PackageManager.GET_META_DATA).metaData

            metaData.getBoolean("support_theme_oneshot", false)
        }.onFailure {
            LogUtils.error(TAG, "isSystemUISupported failed! ${it.message}")
        }.getOrDefault(false)


    /**
     * Undoes onInit, but state and preState keep their values for the next registration.
     */
    private fun onDestroy() {
        LogUtils.debug(TAG, "onDestroy")

        UIFirstUtil.unSetUIFirstUxState(Process.myPid(), Process.myTid(), 5012)
        UIFirstUtil.unSetUIFirstUxState(Process.myPid(), Process.myTid(), 5018)

        keyguardStyleManager?.removeListener(this)

        keyguardStyleManager = null

        pictorialSettingsObserver?.let {
            runCatching {
                context.contentResolver.unregisterContentObserver(it)
            }.onFailure {  throwable: Throwable ->
                LogUtils.warn(TAG, "onDestroy unregister pictorialSettingsObserver failed! ${throwable.message}")
            }

            pictorialSettingsObserver = null
        }
    }


    /**
     * Order matters: the posted check only runs once keyguardStyleManager has been set by the
     * first step.
     */
    private fun onInit() {
        LogUtils.debug(TAG, "onInit")

        getKeyguardStyleManager().addListener(this)

        initPicObserver()

        postInitAodShowWallpaper()
    }

    /**
     * Called by the keyguard manager and by initAodShowWallpaper. Repeats of the current state are
     * dropped, and fields change at once while delivery is posted. preState is copied to a local
     * so a later change cannot alter it: 2 to 3 then 3 to 2 delivers (2,3) and then (3,2).
     */
    override fun onUiStateChanged(state: Int, anim: Boolean) {
        LogUtils.debug(TAG, "onUiStateChanged, prestate: ${this.preState}, oldState: ${this.state}, newState: $state, anim: $anim, pictorialAutoPlayValue: $pictorialAutoPlayValue")

        if (this.state == state) {
            return
        }

        preState = this.state
        this.state = state
        val notifiedPreState: Int = preState

        mainThreadHandler.post {
            UIFirstUtil.setLiveUxState(Process.myPid(), Process.myTid(), 5012)
            UIFirstUtil.setLiveUxState(Process.myPid(), Process.myTid(), 5018)

            observers.forEach {
                it.onUiStateChanged(notifiedPreState, state, anim)
            }
        }
    }

    private fun postInitAodShowWallpaper() {
        // Removing first coalesces triggers, so several posts before the main loop runs give one
        // check.
        mainThreadHandler.removeCallbacks(initAodShowWallpaperRunnable)
        mainThreadHandler.post(initAodShowWallpaperRunnable)
    }

    fun registerObserver(observer: OneShotStateObserver) {
        // Measured before adding, so only the first registration into an empty list runs onInit;
        // an observer already present is not added again.
        val isInitKeyguardManager: Boolean = observers.isEmpty()

        if (!observers.contains(observer)) {
            observers.add(observer)
        }

        if (isInitKeyguardManager) {
            onInit()
        }
    }

    fun requestToDoze(surfaceVersion: Float) {
        // Does nothing while the manager is null, which is before the first registration or after
        // the last unregistration.
        keyguardStyleManager?.let {
            SuperWallpaperUtils.stateToDoze(it, surfaceVersion)
        }
    }

    override fun requestUiDeBurnin(x: Int, y: Int, duration: Int) {
        LogUtils.debug(TAG, "requestUiDeBurnin, x: $x, y: $y, duration: $duration, pictorialAutoPlayValue: $pictorialAutoPlayValue")

        // While auto-play is 1, de-burn-in requests are dropped.
        if (pictorialAutoPlayValue == 1) {
            return
        }

        observers.forEach {
            it.requestUiDeBurnin(x, y, duration)
        }
    }

    fun unregisterObserver(observer: OneShotStateObserver) {
        observers.remove(observer)

        // The last removal tears down the listener and the setting observer; a new registration
        // sets them up again.
        if (observers.isEmpty()) {
            onDestroy()
        }
    }

    interface OneShotStateObserver {
        fun onUiStateChanged(preState: Int, state: Int, anim: Boolean) {}
        fun requestUiDeBurnin(x: Int, y: Int, duration: Int) {}
    }
}
