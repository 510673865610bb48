/*
 * Connects wallpaper-engine callbacks to the ParamsBean models and a DisplayController. The
 * constructor rejects any EngineParams that is not a ParamsBean. init must run first with a
 * non-null handler: it records the engine and context, initializes the variable and
 * provider-binder models, and creates the controller once. Lifecycle, surface, touch and offset
 * callbacks are then passed on to the bean's models, its method trigger and the controller.
 * onDestroy tears down only for the engine that init recorded, and the controller's first-frame
 * report becomes a command sent to that engine.
 */
package com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper

import android.content.Context
import android.content.res.Configuration
import android.os.Handler
import android.service.wallpaper.WallpaperService
import android.view.MotionEvent
import android.view.SurfaceHolder
import app.common.LogUtils
import com.heytap.colorfulengine.ColorfulException
import com.heytap.colorfulengine.wallpaper.ColorfulEngine
import com.heytap.colorfulengine.wallpaper.DefaultColorfulEngine
import com.heytap.colorfulengine.wallpaper.EngineParams
import com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.controller.DisplayController
import com.heytap.colorfulengine.wallpaper.rendertype.interactivewallpaper.renderer.IFirstFrameCallback

class CwpEngineImp(bean: EngineParams) : DefaultColorfulEngine(), IFirstFrameCallback {

    companion object {
        private const val TAG = "interactivewallpaper.CwpEngineImp"
        private const val ACTION_FINISH_DRAWING = "finishDrawing"
    }

    private var handler: Handler? = null
    /**
     * Engine recorded by init; onDestroy compares against it and onFinishDrawFrame sends commands
     * to it.
     */
    private var mEngine: WallpaperService.Engine? = null
    private val bean: ParamsBean
    private var controller: DisplayController? = null
    private var preparedRendering = false
    private var context: Context? = null

    init {
        // The field is declared as ParamsBean, so this check lets the assignment below smart-cast
        // and stops construction for any other EngineParams.
        if (bean !is ParamsBean) {
            throw ColorfulException("bean is not the ParamsBean we wanted")
        }
        this.bean = bean
    }

    override fun init(engine: WallpaperService.Engine?, context: Context?, handler: Handler?) {
        super.init(engine, context, handler)
        LogUtils.error(TAG, "init self " + this.hashCode() + " from " + (engine?.hashCode() ?: 0))
        // Without a handler nothing below runs, so the engine, context and controller stay unset.
        if (handler == null) {
            LogUtils.debug(TAG, "init. jobHandler shouldn't be null.")
            return
        }
        this.handler = handler
        mEngine = engine
        // A null context throws ColorfulException after the handler and engine have already been
        // stored.
        this.context = context ?: throw ColorfulException("app context is null")
        bean.variableModel.init(context)

        bean.providerBinderModel?.init(context)

        // Repeated init calls reuse the existing controller; a new one is made only after
        // onDestroy has cleared it.
        if (controller == null) {
            controller = DisplayController(bean, context)
        }
    }

    override fun isDrawnByGL(): Boolean {
        return false
    }

    override fun onConfigurationChanged(newConfig: Configuration?) {
        LogUtils.debug(TAG, "onConfigurationChanged")
        context?.let {
            bean.variableModel.updateDarkMode(it)
        }
    }

    override fun onDestroy(engine: WallpaperService.Engine?, completeCallback: ColorfulEngine.DestroyReason?) {

        // hashCode on a nullable receiver gives 0 for null, so a null engine matches only when no
        // engine was recorded. A destroy call for any other engine returns early and leaves this
        // instance's models and controller running.
        val key = engine.hashCode()
        val current = mEngine.hashCode()
        if (key != current) {
            LogUtils.debug(TAG, "engine: ${engine?.hashCode() ?: 0} destroy, but current engine is : ${mEngine?.hashCode() ?: 0}")
            return
        }

        LogUtils.debug(TAG, "on engine destroy ${hashCode()}")
        bean.variableModel.onDestroy()

        // The controller is disposed and cleared before the callback, so onComplete is reported
        // only after teardown.
        controller?.dispose()
        controller = null

        completeCallback?.onComplete()
    }


    /**
     * Called by the controller once setFirstFrameCallback has registered this instance; it is
     * forwarded to the engine as a finishDrawing command with zero arguments.
     */
    override fun onFinishDrawFrame() {
        mEngine?.onCommand(ACTION_FINISH_DRAWING, 0, 0, 0, null, false)
    }


    override fun onMotionDown(event: MotionEvent?) {
        super.onMotionDown(event)
        bean.methodTrigger.onMotionDown()
    }

    override fun onMotionUp(event: MotionEvent?) {
        super.onMotionUp(event)
        bean.methodTrigger.onMotionUp()
    }

    override fun onOffsetsChanged(xOffset: Float, yOffset: Float, xOffsetStep: Float, yOffsetStep: Float, xPixelOffset: Int, yPixelOffset: Int) {
        super.onOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep, xPixelOffset, yPixelOffset)
        bean.elementModel.handleOffsetChanged(xOffset, yOffset, xOffsetStep, yOffsetStep, xPixelOffset, yPixelOffset)
        bean.methodTrigger.onOffsetsChanged()
    }

    /**
     * Sensors are unregistered here and registered again in onResume; both calls depend on init
     * having stored the context.
     */
    override fun onPause() {
        super.onPause()
        bean.sensorModel.unRegister(context!!)
        bean.methodTrigger.onPause()
        controller?.onPause()
    }

    override fun onResume() {
        super.onResume()
        bean.sensorModel.register(context!!)
        bean.methodTrigger.onResume()
        // The provider binder is optional, so the refresh is skipped when the bean has none.
        bean.providerBinderModel?.refresh()
        controller?.onResume()
    }

    override fun onSurfaceChanged(holder: SurfaceHolder?, format: Int, width: Int, height: Int) {
        super.onSurfaceChanged(holder, format, width, height)
        controller?.onSurfaceChanged(holder, format, width, height)
    }

    override fun onSurfaceCreated(holder: SurfaceHolder?) {
        super.onSurfaceCreated(holder)
        LogUtils.debug(TAG, "surface holder created: ${holder?.hashCode()
                ?: 0}")
        // The first-frame callback is registered only when both the holder and the controller are
        // non-null, while the method trigger is notified either way.
        holder?.let {
            controller?.apply {
                onSurfaceCreated(it)
                setFirstFrameCallback(this@CwpEngineImp)
            }
        }
        bean.methodTrigger.onSurfaceCreated()
    }

    override fun onSurfaceDestroyed(holder: SurfaceHolder?) {
        super.onSurfaceDestroyed(holder)
        preparedRendering = false
        controller?.onSurfaceDestroyed(holder)
        bean.methodTrigger.onSurfaceDestroyed()
    }

    override fun onTouchEvent(event: MotionEvent?) {
        super.onTouchEvent(event)
        // The variable model receives the touch data before the method trigger is told about the
        // touch.
        bean.variableModel.updateTouchEvent(event)
        bean.methodTrigger.onTouchEvent()
    }
}
