/*
 * Drives a live wallpaper for super wallpaper themes by turning UI-state reports from
 * KeyguardStyleManager into calls on overridable engine hooks. The engine's listener records the
 * reported state, filters it by the deburn flag, the auto-play setting and visibility, then posts
 * to a main-looper handler. There, applyUiState compares the new state with the process-wide
 * StateTracker.lastState to choose a transition hook and then stores it. While the theme type is 1
 * or 3, the service watches the pictorial auto-play setting and keeps the AOD wallpaper settings
 * in step with it. On SDK levels above UPSIDE_DOWN_CAKE the engine can also request and cancel a
 * freeze delay through OsenseResEventClient.
 */
package com.heytap.colorfulengine.wallpaper.services

import android.content.Intent
import android.content.ServiceConnection
import android.database.ContentObserver
import android.os.Build
import android.os.Handler
import android.provider.Settings
import android.service.wallpaper.WallpaperService
import android.view.SurfaceHolder
import app.common.LogUtils
import app.common.ScreenUtil
import app.common.SettingsUtil
import com.heytap.colorfulengine.wallpaper.CwpManager
import com.heytap.colorfulengine.wallpaper.rendertype.superwallpaper.SuperWallpaperResource
import com.heytap.colorfulengine.wallpaper.rendertype.superwallpaper.SuperWallpaperUtils
import com.oplus.keyguard.KeyguardStyleListener
import com.oplus.keyguard.KeyguardStyleManager
import com.oplus.osense.OsenseResEventClient
import com.oplus.osense.task.FreezeDelayCallback

abstract class BaseSuperWallpaperService : WallpaperService() {
    private var settingsObserver: SettingsObserver? = null
    /**
     * Last value written to Setting_Aod_ShowWallpaper, as computed by queryAodShowWallpaper.
     */
    protected var aodShowWallpaperOldValue = 0
    /**
     * Auto-play setting value, 0 until initObserver reads it. While it is 1, the listener applies
     * no transitions, requestUiDeBurnin sets no height and dispatchFirstFrame always shows the
     * desktop.
     */
    protected var pictorialAutoPlayValue = 0
    /**
     * The settings observer reaches the engine through this property and tolerates null with a
     * safe call.
     */
    var engine: BaseEngine? = null
    /**
     * Latest uiState reported to the listener, recorded even when deburn is off; it starts at 1
     * (desktop) and is copied into StateTracker.lastState when an engine is destroyed.
     */
    var currentState = 1
    var screenHeight = 0

    /**
     * last height requested for the deburn animation
     */
    var deburnHeight = 0
    /**
     * Clock-height offset that went with the last applied deburn height; requestUiDeBurnin uses it
     * together with deburnHeight to drop repeated requests.
     */
    var deburnOffset = 0
    /**
     * Set in onCreate; true only on a COUI tablet that is folded.
     */
    var isSuperWallpaper = false

    /**
     * Being an object, it is shared by every engine and service instance in the process, so the
     * last applied state outlives a destroyed engine.
     */
    object StateTracker {
        var lastState = 0
    }

    /**
     * Keeps the request id granted in delayInfo so that cancelFreezeTask can cancel that delay; -1
     * means no delay is known.
     */
    inner class FreezeCallback : FreezeDelayCallback() {

        var requestId: Int = -1

        override fun cancelInfo(requestId: Int, resultCode: Int) {
            super.cancelInfo(requestId, resultCode)
            LogUtils.debug(TAG, "cancelInfo -> requestId $requestId, resultCode: $resultCode")
        }

        override fun delayInfo(requestId: Int, delayTime: Long, resultCode: Int) {
            super.delayInfo(requestId, delayTime, resultCode)
            LogUtils.debug(TAG, "delayInfo -> requestId $requestId, delayTime: $delayTime, resultCode: $resultCode")
            // Only delayInfo stores the id. cancelInfo leaves it as is, and cancelFreezeTask
            // resets it.
            this.requestId = requestId
        }
    }

    open inner class BaseEngine : Engine() {
        /**
         * Bound to the main looper, so every transition hook and posted desktop frame runs on the
         * main thread.
         */
        protected val handler = Handler(mainLooper)
        protected var keyguardController: KeyguardStyleManager? = null
            private set

        /**
         * default closed
         */
        protected var deburnEnabled: Boolean = false

        /**
         * Null on SDK levels up to UPSIDE_DOWN_CAKE, which makes both freeze methods return early
         * there.
         */
        protected val freezeCallback = if (Build.VERSION.SDK_INT > Build.VERSION_CODES.UPSIDE_DOWN_CAKE) FreezeCallback() else null

        private var keyguardListener: KeyguardStyleListener? = object : KeyguardStyleListener {
            override fun onUiStateChanged(uiState: Int, animation: Boolean) {
                var animation = animation
                val sTrack = StateTracker
                LogUtils.debug(TAG, "onUiStateChanged, prestate: " + sTrack.lastState +
                        ", ui state: " + uiState + ", anim: " + animation + ", engine: " + this + "@BaseEngine")
                // Assigned before any early return, so currentState always reflects the newest
                // report.
                currentState = uiState
                LogUtils.debug(TAG, "engine visibility: $isVisible")
                // lastState is still updated here, so a later dispatchFirstFrame shows the right
                // scene even with deburn off.
                if (!deburnEnabled) {
                    sTrack.lastState = uiState
                    return
                }

                if (pictorialAutoPlayValue == 1) {
                    sTrack.lastState = uiState
                    return
                }
                // Tablets always request animation, whatever the caller passed.
                if (ScreenUtil.isTablet()) {
                    animation = true
                }
                // Desktop to AOD while the engine is hidden loses its animation, so applyUiState
                // falls through to toAodFirstFrame.
                if (animation && uiState == 3 && sTrack.lastState == 1) {
                    if (!isVisible) {
                        animation = false
                    }
                }
                // animation is a var, so a val copy is captured for the posted lambda.
                val finalAnim = animation

                // lastState changes only inside this posted block, so the earlier checks in this
                // listener read the value from before any pending posts.
                handler.post {
                    applyUiState(this@BaseEngine, uiState, finalAnim)
                }


            }

            // States: 0 none yet, 1 desktop, 2 keyguard, 3 AOD, 4 to 7 further scenes drawn like the keyguard
            private fun applyUiState(
                engine: BaseEngine,
                uiState: Int,
                anim: Boolean
            ) {
                // Called first for every state, whether animated or not.
                engine.onUiStateSceneChanged(uiState)
                val sTrack = StateTracker
                // Animated changes go through this pair table. For example, lastState 2 to uiState
                // 3 calls onKeyguardToAodWithAnim. Pairs that are not listed, such as 4 to 3, call
                // no frame hook, but lastState is still updated.
                if (anim && sTrack.lastState != uiState) {
                    if (uiState == 3 && sTrack.lastState == 1) {
                        engine.onDesktopToAodWithAnim()
                    } else if (uiState == 3 && sTrack.lastState == 2) {
                        engine.onKeyguardToAodWithAnim()
                    } else if (uiState == 1 && sTrack.lastState == 2) {
                        engine.onKeyguardToDesktopWithAnim()
                    } else if (uiState == 1 && sTrack.lastState == 3) {
                        engine.onAodToDesktopWithAnim()
                    } else if (uiState == 2 && sTrack.lastState == 3) {
                        engine.onAodToKeyguardWithAnim()
                    } else if (uiState == 3 && sTrack.lastState == 0) {
                        // Coming from state 0 there is no previous scene, so animated requests
                        // still jump straight to a first frame.
                        engine.toAodFirstFrame()
                    } else if (uiState == 1 && sTrack.lastState == 0) {
                        engine.toDesktopFirstFrame()
                    } else if (uiState == 2 && sTrack.lastState == 0) {
                        engine.toKeyguardFirstFrame()
                    } else if (uiState == 2 && sTrack.lastState == 1
                        || uiState == 5 && sTrack.lastState == 1) {
                        engine.onDesktopToKeyguard()
                    } else if (uiState == 1 && sTrack.lastState == 5) {
                        engine.onKeyguardToDesktopWithAnim()
                    } else if (uiState == 5 && sTrack.lastState == 0
                        || uiState == 5 && sTrack.lastState == 2
                        || uiState == 2 && sTrack.lastState == 5
                    ) {
                        engine.toKeyguardFirstFrame()
                    } else if (uiState == 3 && sTrack.lastState == 7) {
                        engine.toAodFirstFrame()
                    } else if (uiState == 1 && sTrack.lastState == 7) {
                        engine.onKeyguardToDesktopWithAnim()
                    } else if (uiState == 2 && sTrack.lastState == 7
                        || uiState == 7 && sTrack.lastState == 3
                        || uiState == 7 && sTrack.lastState == 0
                    ) {
                        engine.toKeyguardFirstFrame()
                    } else if (uiState == 7 && sTrack.lastState == 1 ||
                        uiState == 4 && sTrack.lastState == 1) {
                        engine.onDesktopToKeyguard()
                    } else if (uiState == 1 && sTrack.lastState == 4) {
                        engine.onAodToDesktopWithAnim()
                    } else if (uiState == 4 && sTrack.lastState == 0) {
                        engine.toKeyguardFirstFrame()
                    } else if (uiState == 1 && sTrack.lastState == 6) {
                        engine.onKeyguardToDesktopWithAnim()
                    } else if (uiState == 6 && sTrack.lastState == 1) {
                        engine.onDesktopToKeyguard()
                    } else if (uiState == 6 && sTrack.lastState == 2) {
                        engine.toKeyguardFirstFrame()
                    }
                } else {
                    when (uiState) {
                        3 -> engine.toAodFirstFrame()
                        1 -> engine.toDesktopFirstFrame()
                        2,
                        4,
                        5,
                        6,
                        7 -> engine.toKeyguardFirstFrame()
                    }
                }

                // Stored last, so each branch above compares against the state from before this
                // change.
                sTrack.lastState = uiState
            }

            // y is the requested height. The clock-height setting is re-read on every call, and a
            // missing or non-numeric value counts as 0. For example, y=300 with setting "40" gives
            // setAodHeight(340, true) while in AOD.
            override fun requestUiDeBurnin(x: Int, y: Int, t: Int) {
                LogUtils.error(TAG, "requestUiDeBurnin, x: $x, y: $y, duration: $t")
                val offsetValue = (Settings.System.getString(contentResolver, "oplus_keyguardstyle_aod_clock_height") ?: "0").toIntOrNull() ?: 0
                // Repeats are skipped only while in AOD; outside AOD the same height is applied
                // again.
                if (deburnHeight == y && deburnOffset == offsetValue && StateTracker.lastState == 3) {
                    LogUtils.error(TAG, "last requestUiDeBurnin height equals current $y, return.")
                    return
                }
                // Recorded before the auto-play check, so the height is remembered even when
                // auto-play suppresses it.
                deburnHeight = y
                if (pictorialAutoPlayValue == 1) {
                    return
                }
                // The second argument is true only when the last applied state is AOD (3).
                setAodHeight(y + offsetValue, StateTracker.lastState == 3)
                deburnOffset = offsetValue
            }
        }

        /**
         * Registers with the KeyguardStyleManager instance; onDestroy removes the registration.
         * The value returned by the secure-setting read is discarded.
         */
        init {
            val keyguardController = KeyguardStyleManager.getInstance(applicationContext)
            keyguardController.addListener(keyguardListener)
            this.keyguardController = keyguardController
            SettingsUtil.getSecureInt(contentResolver, "Setting_Inspiration_Theme_Type", -1)
        }


        /**
         * Default hooks only log. Subclasses override them, and they are called from applyUiState
         * on the main handler and from dispatchFirstFrame.
         */
        open fun onUiStateSceneChanged(stateScene: Int) {
            LogUtils.debug(TAG, "colorfulVideo onUiStateSceneChanged $stateScene")
        }

        /**
         * Receives the deburn y plus the clock-height offset from requestUiDeBurnin.
         */
        open fun setAodHeight(height: Int, anim: Boolean) {
            LogUtils.debug(TAG, "Set AOD height $height, isDeburn $anim")
        }

        open fun toAodFirstFrame() {
            LogUtils.debug(TAG, "toAodFirstFrame")
        }

        open fun toDesktopFirstFrame() {
            LogUtils.debug(TAG, "toDesktopFirstFrame")
        }

        open fun toKeyguardFirstFrame() {
            LogUtils.debug(TAG, "toKeyguardFirstFrame")
        }

        open fun onDesktopToAodWithAnim() {
            LogUtils.debug(TAG, "onDesktopToAodWithAnim")
        }

        open fun onAodToKeyguardWithAnim() {
            LogUtils.debug(TAG, "onAodToKeyguardWithAnim")
        }

        open fun onKeyguardToDesktopWithAnim() {
            LogUtils.debug(TAG, "onKeyguardToDesktopWithAnim")
        }

        open fun onAodToDesktopWithAnim() {
            LogUtils.debug(TAG, "onAodToDesktopWithAnim")
        }

        open fun onDesktopToKeyguard() {
            LogUtils.debug(TAG, "onDesktopToKeyguard")
        }

        open fun onKeyguardToAodWithAnim() {
            LogUtils.debug(TAG, "onKeyguardToAodWithAnim")
        }

        open fun initResource(resource: SuperWallpaperResource?) {
            LogUtils.debug(TAG, "initResource")
        }

        /**
         * Cancels using the id stored by delayInfo and then resets it to -1. If no delayInfo has
         * arrived, the cancel is sent with -1.
         */
        fun cancelFreezeTask() {
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                return
            }
            val callback = this.freezeCallback ?: return
            LogUtils.debug(TAG, "cancelFreezeTask -> " + callback.requestId)
            OsenseResEventClient.getInstance().cancelFreezeDelay(baseContext, callback.requestId)
            callback.requestId = -1
        }

        /**
         * The granted request id arrives later through FreezeCallback.delayInfo, which is where
         * cancelFreezeTask reads it from.
         */
        fun requestFreezeDelay2() {
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                return
            }
            val callback = freezeCallback ?: return
            OsenseResEventClient.getInstance().let {
                it.requestFreezeDelay(baseContext, "SuperWallpaper Aod deburn Animation", callback)
            }
        }

        override fun onCreate(surfaceHolder: SurfaceHolder?) {
            super.onCreate(surfaceHolder)
        }

        override fun onDestroy() {
            super.onDestroy()
            // After this the listener is nulled, so the engine gets no further state reports.
            keyguardController?.removeListener(keyguardListener)
            keyguardListener = null
            // Lets the next engine's dispatchFirstFrame start from the last reported state, even
            // if its posted transition never ran.
            StateTracker.lastState = currentState
            LogUtils.debug(TAG, "BaseEngine onDestroy")

        }

        open fun finalRelease() {
            LogUtils.debug(TAG, "BaseEngine finalRelease")
        }

        /**
         * Chooses the frame from StateTracker.lastState; the local copy of currentState is only
         * logged. lastState 0 shows no frame but still reports scene 0, while auto-play shows the
         * desktop and reports no scene.
         */
        fun dispatchFirstFrame() {
            val lastState = currentState
            LogUtils.error(TAG, "lastState: $lastState, preState: ${StateTracker.lastState}")
            if (pictorialAutoPlayValue == 1) {
                toDesktopFirstFrame()
                return
            }

            when (StateTracker.lastState) {
                1 -> toDesktopFirstFrame()

                3 -> toAodFirstFrame()

                2,
                4,
                5,
                6,
                7 -> toKeyguardFirstFrame()
            }

            onUiStateSceneChanged(StateTracker.lastState)
        }

        /**
         * Only state 1 does anything; the frame is posted to the main handler.
         */
        fun scheduleToDesktopFrame(state: Int) {
            if (state == 1) {
                handler.post {
                    postToDesktopFrame(this)
                }
            }
        }

        private fun postToDesktopFrame(engine: BaseEngine) {
            engine.toDesktopFirstFrame()
        }
    }

    override fun onCreate() {
        super.onCreate()
        LogUtils.debug(TAG, "BaseSuperWallpaperService onCreate")
        // Thumbnail sharing happens here and is revoked in onDestroy.
        SuperWallpaperUtils.shareThumbnail(this)
        initObserver()
        // Non-tablets always get false.
        isSuperWallpaper = if (ScreenUtil.run { applicationContext.isCouiTablet() }) ScreenUtil.isFolded(applicationContext) else false
        screenHeight = ScreenUtil.getOrientation(applicationContext)
    }

    /**
     * Observes oplus_customize_pictorial_auto_play while a super wallpaper theme is active.
     */
    private fun initObserver() {
        // Theme types other than 1 or 3, including the -1 default, skip observing altogether.
        if (!isSuperWallpaperTheme()) {
            LogUtils.debug(TAG, "initObserver not currently a super wallpaper return")
            return
        }
        // bindService calls this again, and this guard stops a second registration.
        if (settingsObserver != null) {
            LogUtils.debug(TAG, "settingsObserver Already initialized")
            return
        }

        // Change callbacks run on the main looper, and notifyForDescendants is true.
        settingsObserver = SettingsObserver(Handler(mainLooper))
        contentResolver.registerContentObserver(
            Settings.System.getUriFor("oplus_customize_pictorial_auto_play"), true, settingsObserver!!
        )
        // Read before queryAodShowWallpaper, which returns 0 whenever auto-play is 1.
        pictorialAutoPlayValue = SettingsUtil.getSystemInt(contentResolver, "oplus_customize_pictorial_auto_play", 0
        )

        aodShowWallpaperOldValue = queryAodShowWallpaper()
        SettingsUtil.putSecureInt(contentResolver, "Setting_Aod_ShowWallpaper", aodShowWallpaperOldValue)

        LogUtils.debug(
            TAG, "first get value, pictorialAutoPlayValue " +
                    "= $pictorialAutoPlayValue; aodShowWallpaperOldValue = $aodShowWallpaperOldValue"
        )
    }

    /**
     * Runs only for super wallpaper themes and acts only when the auto-play value actually
     * changes.
     */
    inner class SettingsObserver(handler: Handler) : ContentObserver(handler) {
        override fun onChange(selfChange: Boolean) {
            if (!isSuperWallpaperTheme()) {
                LogUtils.debug(
                    TAG, "not currently a super wallpaper"
                )
                return
            }
            val newValue = SettingsUtil.getSystemInt(contentResolver, "oplus_customize_pictorial_auto_play", 0)
            LogUtils.debug(
                TAG, "oplus_customize_pictorial_auto_play value = $newValue pictorialAutoPlayValue = $pictorialAutoPlayValue"
            )
            // Repeat notifications carrying the same value, for example two 1s in a row, are
            // ignored.
            if (pictorialAutoPlayValue == newValue) return
            pictorialAutoPlayValue = newValue
            // When auto-play turns on, AOD stops showing the wallpaper, the content height is
            // zeroed and a desktop frame is posted to the engine.
            if (pictorialAutoPlayValue == 1) {
                SettingsUtil.putSecureInt(contentResolver, "Setting_Aod_ShowWallpaper", 0)
                SettingsUtil.putSystemInt(contentResolver, "oplus_keyguardstyle_aod_wallpaper_content_height", 0)
                engine?.scheduleToDesktopFrame(1)
            } else if (pictorialAutoPlayValue == 0) {
                aodShowWallpaperOldValue = queryAodShowWallpaper()
                SettingsUtil.putSecureInt(contentResolver, "Setting_Aod_ShowWallpaper", aodShowWallpaperOldValue)
                SettingsUtil.putSystemInt(contentResolver, "oplus_keyguardstyle_aod_wallpaper_content_height", CwpManager.getInstance().sourceType
                )
            }
        }
    }

    /**
     * The observer is unregistered here but settingsObserver is not cleared.
     */
    override fun onDestroy() {
        SuperWallpaperUtils.revokeThumbnailPermission(this)
        settingsObserver?.let {
            contentResolver.unregisterContentObserver(it)
        }
        LogUtils.debug(TAG, "BaseSuperWallpaperService onDestroy")
        super.onDestroy()
    }

    /**
     * Order of precedence: auto-play 1 gives 0; otherwise a stored
     * Origin_Setting_Aod_ShowWallpaper other than -1 wins; otherwise the result is 1 only when the
     * AOD switch is non-zero and Setting_AodState is 1, and 0 in all other cases.
     */
    private fun queryAodShowWallpaper(): Int {
        if (pictorialAutoPlayValue == 1) {
            return 0
        }
        val resolver = contentResolver
        var aodShowWallpaperValue = SettingsUtil.getSecureInt(resolver, "Origin_Setting_Aod_ShowWallpaper", -1
        )
        if (aodShowWallpaperValue != -1) {
            return aodShowWallpaperValue
        }
        val aodEnable = SettingsUtil.getSecureInt(resolver, "Setting_AodSwitchEnable")
        if (aodEnable != 0) {
            aodShowWallpaperValue = SettingsUtil.getSecureInt(resolver, "Setting_AodState")
            if (aodShowWallpaperValue == 1) {
                return 1
            }
        }
        return 0
    }

    /**
     * Re-runs initObserver on every bind, so the observer gets registered if the theme became a
     * super wallpaper after onCreate.
     */
    override fun bindService(service: Intent, conn: ServiceConnection, flags: Int): Boolean {
        initObserver()
        return super.bindService(service, conn, flags)
    }


    /**
     * @return whether the current theme type is a super wallpaper theme
     */
    private fun isSuperWallpaperTheme(): Boolean {
        val sceneState = SettingsUtil.getSecureInt(contentResolver, "Setting_Inspiration_Theme_Type", -1
        ).apply {
            LogUtils.debug(
                TAG, "now theme type  is $this"
            )
        }
        // Only theme types 1 and 3 count; a missing setting reads as -1 and gives false.
        return sceneState == 1 || sceneState == 3
    }


    companion object {
        private const val TAG = "BaseSuperWallpaperService"
    }

}
