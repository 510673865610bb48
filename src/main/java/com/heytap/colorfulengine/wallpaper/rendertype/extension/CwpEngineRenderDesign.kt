/*
 * Adapts the colorful-engine wallpaper callbacks to a RenderDesignEngine delegate. init must run
 * first, because it creates the delegate and the preferences in lateinit fields that every later
 * callback reads. Each override calls the superclass first and then forwards to the delegate, so
 * base behaviour always comes before rendering work. Several events are passed on under other
 * names. Sleep and lock both stop rendering, low battery is sent as a home-show, and click is sent
 * as a touch-begin. A shared resource id in CwpManager is set on create and cleared only on a
 * destroy with no reason.
 */
package com.heytap.colorfulengine.wallpaper.rendertype.extension

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.service.wallpaper.WallpaperService
import android.view.MotionEvent
import android.view.SurfaceHolder
import app.common.AppUtils
import app.common.LogUtils
import app.wallpaper3.RenderDesignEngine
import com.heytap.colorfulengine.ColorfulException
import com.heytap.colorfulengine.wallpaper.ColorfulEngine.DestroyReason
import com.heytap.colorfulengine.wallpaper.CwpManager
import com.heytap.colorfulengine.wallpaper.DefaultColorfulEngine

class CwpEngineRenderDesign : DefaultColorfulEngine() {

    companion object {
        private const val TAG = "CwpEngineRenderDesign"
    }

    /**
     * Built in init. Any callback that reaches this before init throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mRenderDesign: RenderDesignEngine

    private var mContext: Context? = null
    private lateinit var sharedPreferences: SharedPreferences

    override fun init(engine: WallpaperService.Engine?, context: Context?, jobHandler: Handler) {
        super.init(engine, context, jobHandler)
        LogUtils.debug(TAG, "init")
        // These checks run after super.init, so the superclass still receives null inputs. Either
        // null throws ColorfulException and leaves the delegate unset.
        context ?: throw ColorfulException("CwpEngineRenderDesign context is null")
        engine ?: throw ColorfulException("CwpEngineRenderDesign engine is null")
        // The application context is kept rather than the context passed in, and it is also what
        // the delegate receives.
        mContext = context.applicationContext
        sharedPreferences =
            AppUtils.getSharedPreferences(mContext, "UseRenderDesign", Context.MODE_PRIVATE)
        mRenderDesign = RenderDesignEngine(mContext!!, engine, jobHandler)
    }

    override fun onCreate() {
        super.onCreate()
        LogUtils.debug(TAG, "onCreate")
        // Sets the shared id before the delegate is created. onDestroy resets it to null only when
        // no reason is given.
        CwpManager.getInstance().setResourceId("render_design")
        mRenderDesign.onCreate()
    }


    override fun onDestroy(engine: WallpaperService.Engine?, reason: DestroyReason?) {
        super.onDestroy(engine, reason)
        LogUtils.debug(TAG, "onDestroy")
        // Signals completion to the reason before the delegate is torn down.
        reason?.onComplete()
        if (reason == null) {
            CwpManager.getInstance().setResourceId(null)
        }

        // The flag is true only for a reason-less destroy, the same case that clears the resource
        // id.
        mRenderDesign.onDestroy(engine, reason == null)
    }

    override fun onResume() {
        super.onResume()
        LogUtils.debug(TAG, "onResume")
        mRenderDesign.onResume()
    }

    override fun onPause() {
        super.onPause()
        LogUtils.debug(TAG, "onPause")
        mRenderDesign.onPause()
    }

    /**
     * Returns false unconditionally, whatever the delegate's state.
     */
    override fun isDrawnByGL(): Boolean {
        return false
    }

    override fun onNormalVisible() {
        super.onNormalVisible()
        LogUtils.debug(TAG, "onNormalVisible")
        mRenderDesign.onWallpaperPause()
    }

    override fun onSurfaceCreated(holder: SurfaceHolder?) {
        super.onSurfaceCreated(holder)
        // The holder is forwarded as given and may be null.
        mRenderDesign.setSurfaceHolder(holder)
    }

    override fun onSurfaceDestroyed(holder: SurfaceHolder?) {
        super.onSurfaceDestroyed(holder)
        mRenderDesign.onSurfaceDestroyed(holder)
    }

    override fun onSurfaceChanged(
        holder: SurfaceHolder?,
        format: Int,
        width: Int,
        height: Int
    ) {
        super.onSurfaceChanged(holder, format, width, height)
        mRenderDesign.onSurfaceChanged(holder, format, width, height)
    }

    override fun onTouchEvent(event: MotionEvent?) {
        super.onTouchEvent(event)
        mRenderDesign.onTouchEvent(event)
    }

    override fun onGoingSleep() {
        super.onGoingSleep()
        // Going to sleep and locking both map to the same onRenderStop call.
        mRenderDesign.onRenderStop()
    }

    override fun onWakingUp() {
        super.onWakingUp()
        // Waking up is forwarded as a visibility change.
        mRenderDesign.onVisibilityChanged()
    }

    override fun onLock() {
        super.onLock()
        mRenderDesign.onRenderStop()
    }
    

    override fun onScreenOn() {
        super.onScreenOn()
        mRenderDesign.onScreenOn()
    }

    override fun onScreenOff() {
        super.onScreenOff()
        mRenderDesign.onScreenOff()
    }

    override fun onLowBattery() {
        super.onLowBattery()
        // Low battery is forwarded as onHomeShow.
        mRenderDesign.onHomeShow()
    }

    override fun onMotionDown(event: MotionEvent?) {
        super.onMotionDown(event)
        mRenderDesign.onTouchDown(event)
    }

    override fun onClick(event: MotionEvent?) {
        super.onClick(event)
        // A click starts a touch with onTouchBegin, which is separate from onMotionDown's
        // onTouchDown.
        mRenderDesign.onTouchBegin(event)
    }

    override fun onMotionMove(event: MotionEvent?) {
        super.onMotionMove(event)
        mRenderDesign.onTouchMove(event)
    }

    override fun onMotionUp(event: MotionEvent?) {
        super.onMotionUp(event)
        mRenderDesign.onTouchUp(event)
    }

}
