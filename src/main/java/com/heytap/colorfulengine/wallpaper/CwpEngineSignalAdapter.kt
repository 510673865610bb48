/*
 * Provides a wallpaper engine base whose lifecycle, surface, touch and signal hooks all do
 * nothing, so subclasses override only what they need, plus the plumbing to reach a proxy service
 * in the system UI process. A subclass sets mDeathRecipient and mKeyguardSignalCallBack, then
 * calls bindRemoteService. When the connection arrives, the binder is linked to the death
 * recipient, wrapped as IDyWallpaperProxy, and the callback is registered on it. Both fields must
 * be set before binding, because onServiceConnected reads them only at connect time.
 */
package com.heytap.colorfulengine.wallpaper

import android.annotation.SuppressLint
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.res.Configuration
import android.os.Handler
import android.os.IBinder
import android.os.RemoteException
import android.os.UserHandle
import android.service.wallpaper.WallpaperService
import android.view.MotionEvent
import android.view.SurfaceHolder
import app.common.bindServiceCompat
import app.common.LogUtils
import app.common.StatisticsUtils
import com.valberen.wallpaperserver.IDyWallpaperProxy
import com.valberen.wallpaperserver.ITaskCallBack

/**
 * Base engine that links to the keyguard wallpaper proxy service in SystemUI.
 */
open class CwpEngineSignalAdapter : ColorfulEngine {

    companion object {
        private const val TAG = "CwpEngineSignalAdapter"
        /**
         * REMOTE_COMPONENT_NAME is used as the package half of the ComponentName and
         * REMOTE_SERVICE_NAME as the class half.
         */
        private const val REMOTE_SERVICE_NAME = "com.valberen.wallpaperserver.DyWallpaperService"
        private const val REMOTE_COMPONENT_NAME = "com.android.systemui"
    }

    /**
     * If this is still null when the service connects, no death notification is linked for that
     * connection.
     */
    protected var mDeathRecipient: IBinder.DeathRecipient? = null
    /**
     * Set only in onServiceConnected; nothing in this class resets it.
     */
    protected var mDyWallpaperProxy: IDyWallpaperProxy? = null
    /**
     * Passed to register as it stands, so it is null there if a subclass has not set it before the
     * connection arrives.
     */
    protected var mKeyguardSignalCallBack: ITaskCallBack? = null
    /**
     * Public and nullable: if it is null, bindRemoteService skips the bind and only logs.
     */
    var mConnection: ServiceConnection? = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            LogUtils.debug(TAG, "onServiceConnected")
            try {
                val deathRecipient = mDeathRecipient
                if (null != deathRecipient) {
                    service.linkToDeath(deathRecipient, 0)
                }
                // The assignment runs after register returns, so if register throws, the field
                // keeps its previous value. If asInterface yields null, register is skipped and
                // null is stored.
                mDyWallpaperProxy = IDyWallpaperProxy.Stub.asInterface(service)?.also {
                    it.register(mKeyguardSignalCallBack)
                }
            } catch (e: RemoteException) {
                LogUtils.error(TAG, "onServiceConnected error : $e")
                StatisticsUtils.reportCrashWithMessage(
                    "$TAG onServiceConnected error",
                    e
                )
            }
        }

        // Only logs; the proxy and the callback stay as they were.
        override fun onServiceDisconnected(name: ComponentName) {
            LogUtils.debug(TAG, "onServiceDisConnected")
        }
    }

    override fun onCreate() {

    }

    override fun init(engine: WallpaperService.Engine, context: Context, jobHandler: Handler) {

    }

    override fun onSurfaceCreated(holder: SurfaceHolder) {

    }

    override fun onSurfaceDestroyed(holder: SurfaceHolder) {

    }

    override fun onSurfaceChanged(
        holder: SurfaceHolder,
        format: Int,
        width: Int,
        height: Int
    ) {
    }

    override fun onSurfaceRedrawNeeded(holder: SurfaceHolder) {

    }

    override fun onResume() {

    }

    override fun onPause() {

    }

    override fun onScreenOff() {

    }

    override fun onScreenOn() {

    }

    override fun onUnlock() {

    }

    override fun onDestroy(
        engine: WallpaperService.Engine?,
        reason: ColorfulEngine.DestroyReason?
    ) {
    }

    override fun onTouchEvent(event: MotionEvent) {

    }

    override fun onConfigurationChanged(config: Configuration?) {

    }

    override fun onOffsetsChanged(
        xOffset: Float,
        yOffset: Float,
        xOffsetStep: Float,
        yOffsetStep: Float,
        xPixelOffset: Int,
        yPixelOffset: Int
    ) {

    }

    override fun isDrawnByGL(): Boolean {
        return false
    }


    override fun onMotionDown(event: MotionEvent) {

    }

    /**
     * These open hooks, from onMotionMove through initSignalAdapter, are not ColorfulEngine
     * overrides and nothing in this class calls them, so whatever dispatches them decides when
     * they fire.
     */
    open fun onMotionMove(event: MotionEvent) {

    }

    override fun onMotionUp(event: MotionEvent) {

    }


    open fun setFixedSizeAllowed(allowed: Boolean, engine: WallpaperService.Engine) {

    }

    open fun onTime(format: String, time: String) {

    }

    open fun onSensorChanged() {

    }

    open fun onLock() {
    }

    open fun onNormalUnLock() {

    }

    open fun onRapidUnLock() {

    }

    open fun onLowBattery() {

    }

    open fun onCharging() {

    }

    override fun onClick(event: MotionEvent) {

    }

    open fun onDoubleClick(event: MotionEvent) {

    }

    open fun onNormalVisible() {

    }

    open fun onGoingSleep() {

    }

    open fun onWakingUp() {

    }

    open fun initSignalAdapter() {

    }

    /**
     * Binds the remote wallpaper proxy service as user 0.
     *
     * @param context Context used for binding
     */
    @SuppressLint("NewApi")
    protected fun bindRemoteService(context: Context?) {
        try {
            // The explicit component is set on the intent, so the bind always
            // targets the SystemUI service.
            val service = Intent().apply {
                component =
                    ComponentName(REMOTE_COMPONENT_NAME, REMOTE_SERVICE_NAME)
            }
            // Stays false when the context or connection is null, so the log below also reports
            // false in that case.
            var bindResult = false
            val connection = mConnection
            if (context != null && connection != null) {
                // Uid 0 maps to user handle 0, so the bind is made for that user whichever user
                // the wallpaper runs under.
                bindResult =
                    context.bindServiceCompat(service, connection, Context.BIND_AUTO_CREATE,
                        UserHandle.getUserHandleForUid(0))
            } else {
                LogUtils.debug(TAG, "bindRemoteService context or connection is null!!")
            }

            LogUtils.debug(TAG, "bindService result = $bindResult")
        } catch (e: Exception) {
            LogUtils.error(TAG, "bindRemoteService error : $e")
            StatisticsUtils.reportCrashWithMessage("$TAG bindRemoteService failed", e)
        }
    }

}
