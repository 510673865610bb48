/*
 * Supplies the clock-frame wallpaper editor's settings for the lock-screen fold variant. Its
 * render values match the full-bar fold view model field for field, except that matrix animation
 * is not switched on here. Each size is picked by ScreenUtil.isSeparateSoftDevice() and scaled by
 * density, with landscape mirroring portrait. Matrix sharing uses a screen size computed with
 * isAppScreen = false. Cache path and preference name are unique to this variant.
 */
package app.clockframe

import android.app.Application
import app.clockframe.render.ClockFrameRenderConfig
import app.common.ScreenUtil
import com.heytap.colorfulengine.matrix.model.MatrixContentInfo
import com.heytap.colorfulengine.matrix.model.WallpaperMatrixParam
import wallpaper.editor.WallpaperEditorViewModel

/**
 * 锁屏表盘折叠屏
 */
class LockClockFrameFoldViewModel(
    private val application: Application
) : WallpaperEditorViewModel(application) {

    /**
     * Sibling of the other clock-frame cache folders under the same root.
     */
    override fun getCacheRootPath(): String {
        return "clock_frame_wallpaper/clock_frame_wallpaper_lock_fold"
    }

    /**
     * 初始化渲染器配置
     */
    override fun createRenderConfig(): ClockFrameRenderConfig = super.createRenderConfig().apply {
        // Unlike the full-bar fold variant, enableMatrixAnim is not assigned, so the parent's
        // value stays.
        isSmallScreen = false
        numberSpace = if (ScreenUtil.isSeparateSoftDevice()) {
            4f
        } else {
            8f
        } * density
        numberWidth = if (ScreenUtil.isSeparateSoftDevice()) {
            232f
        } else {
            224f
        } * density
        // 160 * density on separate-soft devices and 192 * density otherwise; at density 2 that
        // gives 320 or 384.
        numberHeight = if (ScreenUtil.isSeparateSoftDevice()) {
            160f
        } else {
            192f
        } * density
        // Off separate-soft devices the top and component offsets stay as the parent set them.
        if (ScreenUtil.isSeparateSoftDevice()) {
            numberTop = 36f * density
            landNumberTop = 36f * density

            compOffset = -8f * density
            landCompOffset = -8f * density
        }

        // Scale limits are plain factors, not multiplied by density, and are the same on every
        // device.
        numberScaleMax = 1.5f
        numberFactorMax = 0.73f
        // 内容区域高度，上 下 减去重叠部分
        numberAodContentHeight = if (ScreenUtil.isSeparateSoftDevice()) {
            162f
        } else {
            200f
        } * density

        landNumberSpace = if (ScreenUtil.isSeparateSoftDevice()) {
            4f
        } else {
            8f
        } * density
        landNumberWidth = if (ScreenUtil.isSeparateSoftDevice()) {
            232f
        } else {
            224f
        } * density
        landNumberHeight = if (ScreenUtil.isSeparateSoftDevice()) {
            160f
        } else {
            192f
        } * density
        landNumberScaleMax = 1.5f
        landNumberFactorMax = 0.73f
        // 内容区域高度，上 下 减去重叠部分
        landNumberAodContentHeight = if (ScreenUtil.isSeparateSoftDevice()) {
            162f
        } else {
            200f
        } * density
    }

    /**
     * 矩阵分享
     */
    override fun createMatrixParam(
        wallpaperMatrix: String,
        matrixContentInfo: MatrixContentInfo,
        enableMatrix: Boolean
    ): WallpaperMatrixParam {
        // isAppScreen = false matches isSmallScreen in createRenderConfig, so the shared screen size agrees with
        // what is rendered.
        return buildMatrixParam(
            ScreenUtil.getScreenSize(
                application,
                ScreenUtil.isCouiFoldedTablet(application),
                isAppScreen = false
            ),
            wallpaperMatrix,
            matrixContentInfo,
            enableMatrix
        )
    }

    /**
     * Delegates to the parent's createShareThumbnail, as all four clock-frame variants do.
     */
    override fun getShareThumbnailDir(): String {
        return createShareThumbnail()
    }

    override fun getPreferencesName(): String {
        return "sp_clock_frame_process_type_lock_fold"
    }

    override fun getLogTag(): String {
        return LockClockFrameFoldViewModel::class.java.simpleName
    }

}
