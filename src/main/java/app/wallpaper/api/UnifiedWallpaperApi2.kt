/*
 * Supplies the wallpaper engine's bbq surface control, display and input token from
 * OplusWallpaperServiceEngine, and falls back to CompatUnifiedWallpaperApi for any value whose
 * OPlus lookup throws. Both helpers are built from the same engine when this object is created,
 * and every getter logs either the value or the error.
 */
package app.wallpaper.api

import android.os.IBinder
import android.service.wallpaper.OplusWallpaperServiceEngine
import android.service.wallpaper.WallpaperService
import android.view.Display
import android.view.SurfaceControl
import util.LogUtil

/**
 * 兼容 OPlus / 非 OPlus 的统一能力提供者。
 */
internal class UnifiedWallpaperApi2(engine: WallpaperService.Engine) : UnifiedWallpaperApi {

    companion object {
        private const val TAG = "OplusUnifiedWallpaperApi"
    }

    private val fallbackApi = CompatUnifiedWallpaperApi(engine)

    private val oplusEngine = OplusWallpaperServiceEngine(engine)

    /**
     * runCatching catches every Throwable, Errors included, so any failure while reading the OPlus
     * property yields the fallback value; each getter follows the same pattern.
     */
    override fun getBbqSurfaceControl(): SurfaceControl = runCatching {
            oplusEngine.bbqSurfaceControl.also {
                LogUtil.d(TAG, "getBbqSurfaceControl bbqSurfaceControl=$it")
            }
        }.getOrElse { error ->
            LogUtil.e(TAG, "getBbqSurfaceControl error! ${error.message}")
            fallbackApi.bbqSurfaceControl
        }

    override fun getDisplay(): Display = runCatching{
            oplusEngine.display.also {
                LogUtil.d(TAG, "getDisplay display=$it")
            }
        }.getOrElse { error ->
            LogUtil.e(TAG, "getDisplay error! ${error.message}")
            fallbackApi.display
        }

    override fun getInputToken(): IBinder = runCatching{
            oplusEngine.inputToken.also {
                LogUtil.d(TAG, "getInputToken token=$it")
            }
        }.getOrElse { error ->
            LogUtil.e(TAG, "getInputToken error! ${error.message}")
            fallbackApi.inputToken
        }
}
