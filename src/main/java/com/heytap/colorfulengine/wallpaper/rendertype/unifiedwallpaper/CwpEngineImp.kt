/*
 * Connects a wallpaper engine's lifecycle, surface, touch and offset callbacks to a
 * UnifiedWallpaperManagerImpl that is built in init. Because of that, init must run before the
 * other callbacks. It stores the engine and context, sets up the keyguard signal stub and binds
 * the remote service. It then resolves a resource id and sub type from the engine's render type
 * and starts the UI engine. Remote keyguard and power events reach the manager on the main thread.
 * On SDK 35 and later, launcher UI-state changes from the keyguard style listener are also
 * forwarded. onDestroy removes the listener, unregisters the stub, unbinds the service, destroys
 * the manager and then reports completion.
 */
package com.heytap.colorfulengine.wallpaper.rendertype.unifiedwallpaper

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.service.wallpaper.WallpaperService
import android.view.MotionEvent
import android.view.SurfaceHolder

import androidx.core.os.bundleOf

import com.heytap.colorfulengine.ColorfulApplication
import com.heytap.colorfulengine.wallpaper.ColorfulEngine
import com.heytap.colorfulengine.wallpaper.CwpEngineSignalAdapter
import com.heytap.colorfulengine.wallpaper.CwpManager
import com.heytap.colorfulengine.wallpaper.CwpService
import com.heytap.colorfulengine.wallpaper.EngineParams
import com.heytap.colorfulengine.wallpaper.rendertype.unifiedwallpaper.data.DeepThinkerDataManager
import com.heytap.unified.wallpaper.UnifiedWallpaperManager
import com.oplus.keyguard.KeyguardStyleListener
import com.oplus.keyguard.KeyguardStyleManager
import com.valberen.wallpaperserver.ITaskCallBack

import app.common.LogUtils
import callback.WallpaperCallback
import app.wallpaper.WallpaperUtil

class CwpEngineImp(bean: EngineParams) : CwpEngineSignalAdapter() {

    companion object {
        private const val TAG = "unifiedwallpaper.CwpEngineImp"
        /**
         * Matched against the uiState that the keyguard style listener reports.
         */
        const val UI_STATE_LAUNCHER = 1
        /**
         * Passed to the manager as a keyguard event type when the launcher state is reached.
         */
        const val EVENT_LAUNCHER = -1
        /**
         * The keyguard style listener is registered only at or above this SDK level.
         */
        const val API_VERSION_OS_15 = 35
        /**
         * Delay in milliseconds before the wallpaper is restored after a UI engine load error.
         */
        const val DELAY_TIME = 300L
    }

    /**
     * The constructor argument must be a ParamsBean; any other EngineParams makes construction
     * throw ClassCastException.
     */
    private val bean = bean as ParamsBean
    /**
     * Set in init and read again in onOffsetsChanged; reading it before init throws.
     */
    private lateinit var wallpaperEngine: WallpaperService.Engine

    private val mainHandler = Handler(Looper.getMainLooper())
    private var context: Context? = null

    /**
     * Runs the task inline when already on the main looper and posts it otherwise, so
     * binder-thread events reach the manager on the main thread.
     */
    private fun runOnMainThread(runnable: Runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run()
        } else {
            mainHandler.post(runnable)
        }
    }

    /**
     * -1 stays until the first page change is recorded; after that it holds the xOffset of the
     * last page change.
     */
    private var mLastXOffset: Float = -1f
    /**
     * -1 means no page has been seen yet, so the first computed page is only recorded.
     */
    private var mCurrentPage: Int = -1
    /**
     * Limits the permission check to the first page change of this instance.
     */
    private var hasShowPermissionDialog = false
    /**
     * Stays null until init, so every forwarding call before then does nothing.
     */
    private var mUnifiedWallpaperManager: UnifiedWallpaperManager? = null
    private var oplusKeyguardStyleManager: KeyguardStyleManager? = null
    override fun init(engine: WallpaperService.Engine, context: Context, jobHandler: Handler) {
        super.init(engine, context, jobHandler)
        this.wallpaperEngine = engine
        val cwpService = engine as? CwpService.WallpaperEngine
        LogUtils.debug(TAG, "init: engine = $engine")
        this.context = context
        initSignalAdapter()
        bindRemoteService(context)

        // Falls back to render type 0 when the engine is not a CwpService.WallpaperEngine.
        var intent: Int = cwpService?.renderType ?: 0
        val resId = CwpManager.getInstance().getResId(context, "unifiedwallpaper", intent)
        val subType = CwpManager.getInstance().getSubType(context, "unifiedwallpaper", intent)
        LogUtils.debug(
            TAG,
            "init dir= ${bean.dir} fileName = ${bean.fileName} format=${bean.fileFormat} resId=$resId subType=$subType which=$intent"
        )

        // Below SDK 35 no listener is added, so the manager stays null and onDestroy skips
        // removal.
        if (Build.VERSION.SDK_INT >= API_VERSION_OS_15) {
            oplusKeyguardStyleManager = KeyguardStyleManager.getInstance(context).apply {
                addListener(smoothTransitionCallback)
            }
        }
        val extras = bundleOf("subType" to subType)
        UnifiedWallpaperManagerImpl(context, engine).also { mUnifiedWallpaperManager = it }
            .initUIEngine(resId, bean.dir, extras,
                object : WallpaperCallback {
                    override fun onLoadUIEngineError(code: Int, errorMsg: String) {
                        LogUtils.error(
                            TAG,
                            "onLoadUIEngineError code:$code, msg:$errorMsg"
                        )
                        // The restore is posted to the main handler and runs 300 ms after the
                        // error, whatever thread reports it.
                        mainHandler.postDelayed({
                        WallpaperUtil.restoreWallpaper(context, engine)
                    }, DELAY_TIME)
                    }
                })
    }

    override fun initSignalAdapter() {
        super.initSignalAdapter()
        // Assigned after the base setup; onDestroy unregisters this same stub from
        // mDyWallpaperProxy.
        mKeyguardSignalCallBack = object : ITaskCallBack.Stub() {
            override fun onKeyguardEvent(type: Int) {
                LogUtils.debug(TAG, "onKeyguardEvent type=$type")
                runOnMainThread {
                    mUnifiedWallpaperManager?.onKeyguardEvent(type)
                }
            }

            override fun onPowerDisplayEvent(type: Int) {
                LogUtils.debug(TAG, "onPowerDisplayEvent type=$type")
                runOnMainThread {
                    mUnifiedWallpaperManager?.onPowerDisplayEvent(type)
                }
            }
        }
    }

    /**
     * 屏幕切换、解锁进入桌面，通知引擎更新消息
     */
    private var smoothTransitionCallback = object : KeyguardStyleListener {
        // Only the launcher state is forwarded, and it is called directly instead of through
        // runOnMainThread.
        override fun onUiStateChanged(uiState: Int, isAnimating: Boolean) {
            LogUtils.debug(TAG, "onUiStateChanged, ui state: $uiState, anim: $isAnimating")
            if (uiState == UI_STATE_LAUNCHER) {
                mUnifiedWallpaperManager?.onKeyguardEvent(EVENT_LAUNCHER)
            }
        }

        override fun requestUiDeBurnin(deBurninX: Int, deBurninY: Int, requestDuration: Int) {}
    }

    override fun onClick(motionEvent: MotionEvent) {
        super.onClick(motionEvent)
        LogUtils.debug(TAG, "onClick")
        mUnifiedWallpaperManager?.onClick(motionEvent)
    }

    override fun onConfigurationChanged(configuration: Configuration?) {
        super.onConfigurationChanged(configuration)
        mUnifiedWallpaperManager?.onConfigurationChanged(configuration)
    }

    override fun onCreate() {
        super.onCreate()
        mUnifiedWallpaperManager?.onCreate()
    }

    override fun onDestroy(engine: WallpaperService.Engine?, callback: ColorfulEngine.DestroyReason?) {
        super.onDestroy(engine, callback)
        LogUtils.debug(TAG, "onDestroy")
        oplusKeyguardStyleManager?.removeListener(smoothTransitionCallback)
        oplusKeyguardStyleManager = null
        // Each teardown step catches its own exception, so one failure does not stop the remaining
        // steps.
        try {
            mDyWallpaperProxy?.unregister(mKeyguardSignalCallBack)
        } catch (e: Exception) {
            LogUtils.error(TAG, "onDestroy unregister callback error! ${e.message}")
        }

        try {
            if (mConnection != null) {
                context?.unbindService(mConnection!!)
            }
        } catch (e: Exception) {
            LogUtils.error(TAG, "onDestroy unbindService error! ${e.message}")
        }
        // Cleared even when unbinding threw, so a later destroy will not try to unbind again.
        mConnection = null
        mUnifiedWallpaperManager?.onDestroy()
        // Completion is reported only after the manager has been destroyed.
        callback?.onComplete()
    }

    override fun onOffsetsChanged(
        xOffset: Float, yOffset: Float,
        xOffsetStep: Float, yOffsetStep: Float, xPixelOffset: Int, yPixelOffset: Int
    ) {
        super.onOffsetsChanged(
            xOffset, yOffset, xOffsetStep, yOffsetStep,
            xPixelOffset, yPixelOffset
        )
        // A repeated xOffset equal to the last recorded page change is ignored.
        if (xOffset == mLastXOffset) {
            return
        }
        // A step of zero means there are no pages, so nothing is tracked. For example, xOffset 0.5
        // with step 0.25 gives round(2.0) = page 2.
        if (xOffsetStep > 0.0f) {
            val currentPage = Math.round(xOffset / xOffsetStep)
            if (mCurrentPage == -1) {
                mCurrentPage = currentPage
                mLastXOffset = xOffset
                return
            }
            if (currentPage != mCurrentPage) {
                mCurrentPage = currentPage
                mLastXOffset = xOffset
                // Only the first page change after the initial one triggers the check; later
                // changes just update the page.
                if (!hasShowPermissionDialog) {
                    val intent: Int = (wallpaperEngine as? CwpService.WallpaperEngine)?.renderType
                        ?: 0
                    val resId = CwpManager.getInstance().getResId(context, "unifiedwallpaper", intent)
                    // A null resource id is sent as an empty string.
                    DeepThinkerDataManager.getInstance()
                        .checkAndApplyPermissions(ColorfulApplication.getAppContext(), resId ?: "")
                    hasShowPermissionDialog = true
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        LogUtils.debug(TAG, "onPause")
        mUnifiedWallpaperManager?.onPause()
    }

    override fun onResume() {
        super.onResume()
        LogUtils.debug(TAG, "onResume")
        mUnifiedWallpaperManager?.onResume()
    }

    override fun onSurfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        super.onSurfaceChanged(holder, format, width, height)
        LogUtils.debug(TAG, "onSurfaceChanged: width = $width, height = $height")
        mUnifiedWallpaperManager?.onSurfaceChanged(holder, format, width, height)
    }

    override fun onSurfaceCreated(holder: SurfaceHolder) {
        super.onSurfaceCreated(holder)
        LogUtils.debug(TAG, "onSurfaceCreated: holder = $holder")
        mUnifiedWallpaperManager?.onSurfaceCreated(holder)
    }

    override fun onSurfaceDestroyed(holder: SurfaceHolder) {
        super.onSurfaceDestroyed(holder)
        // Calls the manager method under its own spelling, onSurfaceDestoryed.
        mUnifiedWallpaperManager?.onSurfaceDestoryed(holder)
    }

    override fun onTouchEvent(motionEvent: MotionEvent) {
        super.onTouchEvent(motionEvent)
        mUnifiedWallpaperManager?.dispatchTouchEvent(motionEvent)
    }
}
