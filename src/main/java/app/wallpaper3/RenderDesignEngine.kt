/*
 * Drives one wallpaper's rendering through a WallpaperController session. Its config comes from
 * whatever RenderDesignManager last applied or, failing that, from ConfigInfo.load. onCreate picks
 * the config and records the role. startRender then points ResManager at the cache directory,
 * writes the asset paths, builds the session, subscribes to the manager's event bus and reports
 * the wallpaper as running to the theme provider. Surface, touch and resume/pause calls pass to
 * the session, and bus messages of the form "key;data" become session events or a status reply.
 * Until onCreate runs the session is null, so these calls do nothing.
 */
package app.wallpaper3

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.service.wallpaper.WallpaperService
import android.text.TextUtils
import android.view.MotionEvent
import android.view.SurfaceHolder
import app.event.Callback
import app.event.CallbackParam
import app.event.EventPacket
import app.render6.ConfigPaths
import app.render6.WallpaperController
import app.scene.ResManager
import app.util2.LogUtils
import com.wx.desktop.renderdesignconfig.model.ConfigInfo

/**
 * 渲染设计壁纸引擎
 */
class RenderDesignEngine(
    private val context: Context,
    private val engine: WallpaperService.Engine,
    private val jobHandler: Handler,
) {

    /**
     * Lazy, so the provider client is built only when the first notification is sent.
     */
    private val provider: ThemeProviderClient by lazy { ThemeProviderClient(context) }

    /**
     * Recomputed on every read; any failure of the package lookup yields 0, which is then sent as
     * col_version.
     */
    private val versionCode: Int
        get() = try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionCode
        } catch (e: Exception) {
            0
        }

    /**
     * Stays -1 until onCreate copies the role from the config, so any bundle built before then
     * carries -1.
     */
    private var roleId: Int = -1

    private var renderSession: WallpaperController? = null

    private var surfaceHolder: SurfaceHolder? = null

    /**
     * Kept in a field so onDestroy hands removeListener the same instance that startRender added.
     */
    private val eventListener = Callback { onEvent(it) }

    /**
     * 开始渲染
     */
    private fun startRender(info: ConfigInfo, notice: Boolean) {
        val basePath = context.cacheDir.absolutePath
        // Uses the app cache directory, the same base under which RenderDesignManager unpacks each
        // role's package into cacheDir/<roleId>.
        ResManager.apply {
            externalDir = basePath
        }
        LogUtils.logTagged(TAG, "base path is ${ResManager.externalDir}")
        // Joins the two resource fields with a comma, e.g. resK "a" and resV "b" give "a,b"; a
        // null field appears as the text "null".
        val assetsPath = "${info.resK},${info.resV}"
        ConfigPaths.writeConfig(context, info.userInfo.roleID, assetsPath)
        renderSession = WallpaperController(context, info, assetsPath)
        // Key 1 matches the CallbackParam(1) that RenderDesignManager posts, so command results
        // reach this engine from here on.
        RenderDesignManager.eventBus.addListener(1, eventListener)
        LogUtils.logTagged(TAG, "onCreate")
        val bundle = Bundle()
        bundle.putBoolean("is_wallpaper_running", true)
        bundle.putInt("roleId", roleId)
        bundle.putString("event", "onCreate")
        bundle.putString("col_version", "${versionCode}")
        // 配置是本地加载的时候延迟通知
        if (notice) {
            provider.callProviderDelayed("method_wallpaper_running", null, bundle)
        } else {
            provider.callProvider("method_wallpaper_running", null, bundle)
        }
    }

    /**
     * 发送大动作的执行结果
     */
    private fun sendBigActionResult(status: Int) {
        val bundle = Bundle()
        bundle.putBoolean("is_wallpaper_running", true)
        bundle.putInt("roleId", roleId)
        bundle.putString("event", "bigActionResult")
        bundle.putInt("status", status)
        provider.callProvider("method_show_big_action_result", null, bundle)
    }

    /**
     * 接收RenderDesignManager发送的指令回调
     */
    private fun onEvent(param: CallbackParam) {
        // Payloads are cast to String without a check; RenderDesignManager always posts a String
        // built from eventFlag and params.
        val mParams = param.data as String
        if (TextUtils.isEmpty(mParams)) {
            LogUtils.logInfoTagged(TAG, "onEvent param = empty")
        } else {
            // Exactly two parts are required: "jump;3" gives key "jump" and data "3", while
            // "a;b;c" (params holding a semicolon) gives three parts and is only logged.
            val data = mParams.split(";")
            if (data.size == 2) {
                when (data[0]) {
                    "send_msg_to_bi_zhi" -> {
                        // For this key the data part is ignored, and the session's current state
                        // is sent back to the provider as the status.
                        sendBigActionResult(renderSession?.state!!)
                    }

                    else -> {
                        // Every other key is handed to the session as an EventPacket carrying the
                        // key and the raw data text.
                        renderSession?.setListener(EventPacket().apply {
                            key = data[0]
                            this.data = data[1]
                        })
                    }
                }
                return
            }
            LogUtils.logInfoTagged(TAG, "onEvent param size:${data.size}")
        }
    }

    /**
     * 触摸事件开始
     */
    fun onTouchBegin(event: MotionEvent?) {

    }

    /**
     * 触摸事件按下
     */
    fun onTouchDown(event: MotionEvent?) {

    }

    /**
     * 触摸事件移动
     */
    fun onTouchMove(event: MotionEvent?) {

    }

    /**
     * 触摸事件结束
     */
    fun onTouchUp(event: MotionEvent?) {

    }

    /**
     * A config cached by the manager wins and sends the running report at once; otherwise the
     * config is loaded here and the report is delayed.
     */
    fun onCreate() {
        val isConfig: Boolean
        var info: ConfigInfo
        val cachedInfo = RenderDesignManager.configInfo
        if (null == cachedInfo) {
            LogUtils.logDebugTagged(TAG, "onCreate load config")
            // 此时进行配置信息的获取
            info = ConfigInfo.load(context) ?: run {
                LogUtils.logDebugTagged(TAG, "config is null")
                // When no config can be loaded the process ends itself, and nothing is started or
                // recorded.
                android.os.Process.killProcess(android.os.Process.myPid())
                return
            }
            isConfig = true
        } else {
            isConfig = false
            info = cachedInfo
        }
        roleId = info.userInfo.roleID
        startRender(info, isConfig)
    }

    /**
     * 引擎销毁时回调，主要用来销毁动画渲染
     * @param isNotice 是否发送通知
     */
    fun onDestroy(engine: WallpaperService.Engine?, isNotice: Boolean) {
        // The session is told the surface is gone before release, but only if a holder is still
        // stored.
        surfaceHolder?.also { holder ->
            renderSession?.onSurfaceDestroyed(holder)
        }
        renderSession?.release()
        RenderDesignManager.eventBus.removeListener(1, eventListener)
        LogUtils.logTagged(TAG, "onDestroy, isNotice = $isNotice")
        // All bus listeners are cleared only on a notifying destroy; otherwise only this engine's
        // listener is removed.
        if (isNotice) {
            val bundle = Bundle()
            bundle.putBoolean("is_wallpaper_running", false)
            bundle.putString("event", "onDestroy")
            bundle.putInt("roleId", roleId)
            bundle.putString("col_version", "${versionCode}")
            provider.callProvider("method_wallpaper_running", null, bundle)
            // Runs after the stopped report is sent; every engine's subscription is dropped, not
            // just this one.
            RenderDesignManager.eventBus.clear()
        }
    }

    fun onRenderStart() {

    }

    fun onRenderStop() {

    }

    fun onHomeShow() {

    }

    fun onWallpaperPause() {

    }

    /**
     * Resume and pause map to the session's screen-on and screen-off, whereas onScreenOn and
     * onScreenOff only log or notify.
     */
    fun onResume() {
        renderSession?.onScreenOn()
    }

    fun onPause() {
        renderSession?.onScreenOff()
    }

    /**
     * Surface变化时，需要叫渲染重新设置Surface和大小
     */
    fun onSurfaceChanged(holder: SurfaceHolder?, format: Int, width: Int, height: Int) {
        renderSession?.onSurfaceChanged(holder, format, width, height)
    }

    fun onScreenOff() {
        LogUtils.logTagged(TAG, "onScreenOff")
    }

    fun onScreenOn() {
        LogUtils.logTagged(TAG, "onScreenOn")
        val bundle = Bundle()
        bundle.putBoolean("is_wallpaper_running", true)
        bundle.putString("event", "onScreenOn")
        bundle.putInt("roleId", roleId)
        bundle.putString("col_version", "${versionCode}")
        // Reports the current role and version again; the session itself is not resumed here.
        provider.callProvider("method_wallpaper_running", null, bundle)
    }

    fun onSurfaceCreated(holder: SurfaceHolder?) {

    }

    /**
     * The session lets go of the surface; onDestroy then has no surface left to tear down.
     */
    fun onSurfaceDestroyed(holder: SurfaceHolder?) {
        surfaceHolder = null
        renderSession?.onSurfaceDestroyed(holder)
    }

    /**
     * 设置Surface
     */
    fun setSurfaceHolder(holder: SurfaceHolder?) {
        // The holder is kept so onDestroy can detach it later; before onCreate it is only stored,
        // and the session never sees it.
        surfaceHolder = holder
        renderSession?.onSurfaceCreated(holder)
    }

    fun onVisibilityChanged() {

    }

    /**
     * 触摸事件
     */
    fun onTouchEvent(event: MotionEvent?) {
        renderSession?.onTouchEvent(event)
    }

    /**
     * 获取渲染Session
     */
    fun getRenderSession(): WallpaperController? {
        // Null before onCreate has started rendering.
        return renderSession
    }

    companion object {

        private const val TAG = "RenderDesignManager"

    }

}
