/*
 * Provides a wallpaper service base whose engine binds to a remote service in the system UI
 * package and turns its keyguard and power/display callbacks into overridable engine hooks. When
 * constructed, the engine reads the current keyguard state and builds a service connection, a
 * death recipient and a callback stub, then requests the bind. Once connected, it links the death
 * recipient and registers the callback with the proxy. Remote events arrive on binder threads and
 * are posted to the main-looper handler before the matching hook runs. Binder death drops the
 * proxy and binds again, and onDestroy unlinks, unregisters and unbinds before clearing the
 * references.
 */
package com.heytap.colorfulengine.wallpaper.services

import android.annotation.SuppressLint
import android.app.KeyguardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Handler
import android.os.IBinder
import android.os.Process
import android.os.RemoteException
import android.os.UserHandle
import android.service.wallpaper.WallpaperService
import android.view.SurfaceHolder
import app.common.ContextUtils
import app.common.LogUtils
import app.common.StatisticsUtils
import com.heytap.colorfulengine.wallpaper.rendertype.interactivevideo.ScreenAndKeyGuardConstants
import com.valberen.wallpaperserver.IDyWallpaperProxy
import com.valberen.wallpaperserver.ITaskCallBack

/**
 * Left abstract because WallpaperService.onCreateEngine is not implemented here, so subclasses
 * return a SignalEngine or a subclass of it. SignalEngine is an inner class so it can use this
 * service's applicationContext and mainLooper.
 */
abstract class BaseSignalWallpaperService : WallpaperService() {

    companion object {
        private const val TAG = "BaseSignalWallpaperService"
        /**
         * Class name of the remote service; bindRemoteService pairs it with the
         * com.android.systemui package to form the explicit component.
         */
        private const val SERVICE_NAME = "com.valberen.wallpaperserver.DyWallpaperService"

        /**
         * Codes delivered to onKeyguardEvent; any other value is logged and then ignored.
         */
        private const val KEYGUARD_STATUS_NORMAL_UNLOCK = 1
        private const val KEYGUARD_STATUS_RAPID_UNLOCK = 2
        private const val KEYGUARD_STATUS_KEYGUARD_LOCK = 3

        /**
         * Codes delivered to onPowerDisplayEvent. They reuse the values 1 to 3 of the keyguard
         * codes, so 2 means a rapid unlock on onKeyguardEvent but WAKE_UP on onPowerDisplayEvent.
         */
        private const val GO_SLEEP = 1
        private const val WAKE_UP = 2
        private const val SCREEN_STATUS_ON = 3
        private const val SCREEN_STATUS_OFF = 4
        private const val SCREEN_STATUS_TURNING_ON = 5
        private const val SCREEN_STATUS_TURNING_OFF = 6
        /**
         * Values 7 to 12 each map to exactly one onAodFullScreen hook with the matching name.
         */
        private const val AOD_FULL_SCREEN_ON_TO_DOZE_HOME = 7
        private const val AOD_FULL_SCREEN_ON_TO_DOZE_APP = 8
        private const val AOD_FULL_SCREEN_OFF_TO_DOZE = 9
        private const val AOD_FULL_SCREEN_AOD_TO_ON = 10
        private const val AOD_FULL_SCREEN_AOD_TO_OFF = 11
        private const val AOD_FULL_SCREEN_OFF_TO_ON = 12
    }

    /**
     * The init block below runs during construction, so the bind is requested before the framework
     * calls onCreate.
     */
    open inner class SignalEngine() : Engine() {
        /**
         * the proxy
         */
        protected var proxy: IDyWallpaperProxy? = null

        /**
         * is engine visible
         */
        protected var visible = false
            /**
             * Written only by onVisibilityChanged once the surface is no longer being created; it
             * starts false, so the first visible=true after creation triggers onResume2.
             */
            private set

        /**
         * death recipient, rebinds the remote service when its binder dies
         */
        protected var deathRecipient: IBinder.DeathRecipient? = null
            /**
             * Set in initCallbacks and cleared in onDestroy; onServiceConnected links it only when
             * it is non-null.
             */
            private set

        /**
         * callback registered at the remote proxy
         */
        protected var callback: ITaskCallBack? = null
            /**
             * The same stub instance is registered on every successful connection, including
             * rebinds, and is unregistered in onDestroy.
             */
            private set

        /**
         * handler of the main looper
         */
        protected val handler: Handler = Handler(mainLooper)

        /**
         * is keyguard locked
         */
        protected var keyguardLocked = false

        /**
         * the service connection
         */
        private var connection: ServiceConnection? = null

        /**
         * onWakingUp
         */
        open fun onWakingUp() {
            // Each hook only logs by default, and subclasses override the ones they need. Event
            // hooks are called from Runnables posted to handler, so they run on the main looper in
            // the order the remote events were received.
            LogUtils.debug(TAG, "onWakingUp")
        }

        /**
         * aodFullScreenAodToOff
         */
        open fun onAodFullScreenAodToOff() {
            LogUtils.debug(TAG, "aodFullScreenAodToOff")
        }

        /**
         * aodFullScreenAodToOn
         */
        open fun onAodFullScreenAodToOn() {
            LogUtils.debug(TAG, "aodFullScreenAodToOn")
        }

        /**
         * aodFullScreenOffToDoze
         */
        open fun onAodFullScreenOffToDoze() {
            LogUtils.debug(TAG, "aodFullScreenOffToDoze")
        }

        /**
         * aodFullScreenOffToOn
         */
        open fun onAodFullScreenOffToOn() {
            LogUtils.debug(TAG, "aodFullScreenOffToOn")
        }

        /**
         * aodFullScreenOnToDozeApp
         */
        open fun onAodFullScreenOnToDozeApp() {
            LogUtils.debug(TAG, "aodFullScreenOnToDozeApp")
        }

        /**
         * aodFullScreenOnToDozeHome
         */
        open fun onAodFullScreenOnToDozeHome() {
            LogUtils.debug(TAG, "aodFullScreenOnToDozeHome")
        }

        /**
         * on draw first frame
         */
        open fun onDrawFirstFrame() {
            // Reached only while the surface is being created and visibility becomes true; visible
            // is left false, so a later visible=true still reaches onResume2.
            LogUtils.debug(TAG, "onDrawFirstFrame")
        }

        /**
         * on going sleep
         */
        open fun onGoingSleep() {
            LogUtils.debug(TAG, "onGoingSleep")
        }

        /**
         * on lock,means keyguard locked
         */
        open fun onLock() {
            // keyguardLocked is already true when this runs, just as the two unlock hooks see it
            // already false.
            LogUtils.debug(TAG, "onLock")
        }

        /**
         * on normal unlock
         */
        open fun onNormalUnlock() {
            LogUtils.debug(TAG, "onNormalUnlock")
        }

        /**
         * on pause
         */
        open fun onPause2() {
            // Called when visibility turns false after surface creation; a repeated false report
            // does not call it again.
            LogUtils.debug(TAG, "onPause")
        }

        /**
         * on rapid unlock
         */
        open fun onRapidUnlock() {
            LogUtils.debug(TAG, "onRapidUnlock")
        }

        /**
         *on resume
         */
        open fun onResume2() {
            LogUtils.debug(TAG, "onResume")
        }

        /**
         * on screen off
         */
        open fun onScreenOff() {
            LogUtils.debug(TAG, "onScreenOff")
        }

        /**
         * on screen on
         */
        open fun onScreenOn() {
            LogUtils.debug(TAG, "onScreenOn")
        }

        /**
         * on screen turning off
         */
        open fun onScreenTurningOff() {
            LogUtils.debug(TAG, "onScreenTurningOff")
        }

        /**
         * on screen turning on
         */
        open fun onScreenTurningOn() {
            LogUtils.debug(TAG, "onScreenTurningOn")
        }

        /**
         * on create
         */
        override fun onCreate(surfaceHolder: SurfaceHolder?) {
            super.onCreate(surfaceHolder)
        }

        override fun onDestroy() {
            super.onDestroy()
            // Unlinking first stops binderDied from firing during teardown, where it would rebind
            // a service this engine is releasing.
            try {
                deathRecipient?.let { proxy?.asBinder()?.unlinkToDeath(it, 0) }
                proxy?.unregister(callback)
            } catch (ignore: RemoteException) {
                // A RemoteException from either call is logged and teardown continues.
                LogUtils.error(TAG, "onDestroy unregister callback error")
            }
            // Unbinding sits outside the try, so it still happens when unlinking or unregistering
            // failed.
            connection?.let { applicationContext?.unbindService(it) }
            proxy = null
            callback = null
            connection = null
            deathRecipient = null
            LogUtils.debug(TAG, "onDestroy")
        }

        /**
         * on visibility changed
         */
        override fun onVisibilityChanged(visible: Boolean) {
            super.onVisibilityChanged(visible)
            LogUtils.debug(TAG, "visibility change to $visible, creating?${surfaceHolder.isCreating}")
            // During surface creation, visibility only decides whether onDrawFirstFrame runs.
            // Afterwards only a real change is acted on: false followed by false again calls
            // onPause2 at most once.
            if (surfaceHolder.isCreating) {
                if (visible) {
                    onDrawFirstFrame()
                }
            } else if (visible != this.visible) {
                this.visible = visible
                if (this.visible) {
                    this.onResume2()
                } else {
                    this.onPause2()
                }
            }
        }

        /**
         * init
         * 1、keyguardMgr
         * 2、connection
         * 3、report finish drawing support
         * 4、initCallbacks
         * 5、bindRemoteService
         */
        init {
            // keyguardLocked is seeded from the live keyguard state here and afterwards updated
            // only by remote keyguard events.
            val keyguardMgr = applicationContext.getSystemService(KEYGUARD_SERVICE) as KeyguardManager
            keyguardLocked = keyguardMgr.isKeyguardLocked
            // The connection must exist before binding, because bindRemoteService skips the bind
            // when it is null.
            connection = object : ServiceConnection {
                override fun onServiceConnected(name: ComponentName, service: IBinder) {
                    LogUtils.debug(TAG, "on signal ServiceConnected")
                    try {
                        // The recipient is linked before the callback is handed to the remote
                        // side, so a death after registration reaches binderDied.
                        deathRecipient?.let {
                            service.linkToDeath(it, 0)
                        }
                        val remoteProxy = IDyWallpaperProxy.Stub.asInterface(service)
                        remoteProxy?.register(callback)
                        // proxy is assigned only after register returns; if either call throws,
                        // proxy keeps its previous value and the error is logged and reported.
                        proxy = remoteProxy
                    } catch (e: RemoteException) {
                        LogUtils.error(TAG, "onServiceConnected error : $e")
                        StatisticsUtils.reportCrashWithMessage("BaseSignalWallpaperService service connected failed", e)
                    }
                }

                override fun onServiceDisconnected(name: ComponentName) {
                    LogUtils.debug(TAG, "onServiceDisConnected")
                }
            }
            // Sends the supportReportFinishDrawing command to the base Engine's onCommand with
            // zero coordinates, no extras and no result requested.
            super.onCommand("supportReportFinishDrawing", 0, 0, 0, null, false)
            // initCallbacks runs before the bind so that deathRecipient and callback exist when
            // onServiceConnected arrives; otherwise linkToDeath would be skipped.
            initCallbacks()
            bindRemoteService(applicationContext)
        }

        /**
         * bind remote service
         */
        @SuppressLint("NewApi")
        private fun bindRemoteService(context: Context?) {
            val intent = Intent(context, IDyWallpaperProxy::class.java)
            // The explicit component replaces the one the constructor built from
            // IDyWallpaperProxy, so the target is the service named by SERVICE_NAME.
            intent.component = ComponentName("com.android.systemui", SERVICE_NAME)
            var result = false
            val localContext = context
            val localConnection = connection
            // Copying into locals lets the null checks smart-cast; if either value is null, no
            // bind is attempted and result stays false.
            if (null != localContext && null != localConnection) {
                // Binds with BIND_AUTO_CREATE and the user handle for Process.ROOT_UID. The result
                // is only logged, and a false result is not retried here.
                result = ContextUtils.bindServiceCompat(localContext, intent, localConnection, Context.BIND_AUTO_CREATE, UserHandle.getUserHandleForUid(Process.ROOT_UID))
            } else {
                LogUtils.debug(TAG, "bindRemoteService context or connection is null!!")
            }
            LogUtils.debug(TAG, "bindService result = $result")
        }

        /**
         * init callbacks
         */
        private fun initCallbacks() {

            // used to monitor remote binder death and rebind the remote service
            this.deathRecipient = object : IBinder.DeathRecipient {
                // Runs on a binder thread when the remote process dies. It unlinks from the dead
                // proxy, drops it and binds again, and the new connection registers the same
                // callback.
                override fun binderDied() {
                    LogUtils.debug(TAG, "binder died")
                    this@SignalEngine.proxy?.asBinder()?.unlinkToDeath(this, 0)
                    this@SignalEngine.proxy = null
                    bindRemoteService(applicationContext)
                }
            }

            // 1、post(run) to process onXXXEvent,remote call onXXXEvent run in binder thread
            // 2、valueToString makes power display events more readable in the log
            this.callback = object : ITaskCallBack.Stub() {
                override fun onKeyguardEvent(eventType: Int) {
                    LogUtils.debug(TAG, "onKeyguardEvent eventType = $eventType")
                    // The stub method runs on a binder thread, so posting moves the state change
                    // and the hook call onto the main looper. Event types not listed match no
                    // branch and do nothing.
                    handler.post {
                        when (eventType) {
                            KEYGUARD_STATUS_NORMAL_UNLOCK -> {
                                keyguardLocked = false
                                this@SignalEngine.onNormalUnlock()
                            }
                            KEYGUARD_STATUS_RAPID_UNLOCK -> {
                                keyguardLocked = false
                                this@SignalEngine.onRapidUnlock()
                            }
                            KEYGUARD_STATUS_KEYGUARD_LOCK -> {
                                keyguardLocked = true
                                this@SignalEngine.onLock()
                            }
                        }
                    }
                }

                override fun onPowerDisplayEvent(eventType: Int) {
                    // valueToString only formats the code for the log; dispatch uses the raw
                    // value, so 9 calls onAodFullScreenOffToDoze.
                    LogUtils.debug(TAG, "onPowerDisplayEvent eventType = ${ScreenAndKeyGuardConstants.valueToString(eventType)}")
                    handler.post {
                        when (eventType) {
                            SCREEN_STATUS_TURNING_ON -> {
                                this@SignalEngine.onScreenTurningOn()
                            }

                            SCREEN_STATUS_ON -> {
                                this@SignalEngine.onScreenOn()
                            }

                            SCREEN_STATUS_TURNING_OFF -> {
                                this@SignalEngine.onScreenTurningOff()
                            }

                            SCREEN_STATUS_OFF -> {
                                this@SignalEngine.onScreenOff()
                            }

                            WAKE_UP -> {
                                this@SignalEngine.onWakingUp()
                            }

                            GO_SLEEP -> {
                                this@SignalEngine.onGoingSleep()
                            }
                            AOD_FULL_SCREEN_OFF_TO_DOZE -> {
                                this@SignalEngine.onAodFullScreenOffToDoze()
                            }
                            AOD_FULL_SCREEN_AOD_TO_ON -> {
                                this@SignalEngine.onAodFullScreenAodToOn()
                            }
                            AOD_FULL_SCREEN_AOD_TO_OFF -> {
                                this@SignalEngine.onAodFullScreenAodToOff()
                            }
                            AOD_FULL_SCREEN_OFF_TO_ON -> {
                                this@SignalEngine.onAodFullScreenOffToOn()
                            }
                            AOD_FULL_SCREEN_ON_TO_DOZE_APP -> {
                                this@SignalEngine.onAodFullScreenOnToDozeApp()
                            }
                            AOD_FULL_SCREEN_ON_TO_DOZE_HOME -> {
                                this@SignalEngine.onAodFullScreenOnToDozeHome()
                            }
                        }
                    }
                }
            }
        }
    }

}
