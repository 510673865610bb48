/*
 * Animates a wallpaper between AOD, lock-screen and desktop states by drawing three layers: a
 * full-screen wallpaper image, a small colour-tinted video player, and an optional depth image on
 * top. setSuperWallpaperResource stores a GraffitiResource, and loadResources then uploads the
 * textures, computes per-state wallpaper matrix params and creates two VideoTexture decoders, one
 * for AOD-to-lock and one for lock-to-AOD. onSurfaceChanged recomputes the sizes and the video
 * offsets. startStage fills eight-channel starts/ends/durations arrays and picks per-channel
 * interpolators, then stamps startTime. The channels are: 0 video scale, 1 wallpaper zoom, 2 video
 * alpha, 3 wallpaper brightness, 4 depth alpha, and 6/7 wallpaper UV offset. Each onDrawFrame
 * interpolates those channels by elapsed time, seeks the current video and draws, and reports
 * onRenderStop once the longest channel passes 1.2 times its duration and the video is done.
 */
package com.heytap.colorfulengine.wallpaper.rendertype.superwallpaper

import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Matrix
import android.opengl.GLES20
import android.view.animation.PathInterpolator
import interpolator.CubicBezier
import com.heytap.colorfulengine.wallpaper.CwpManager
import app.common.ContextUtils
import app.common.GlUtil
import app.common.LogUtils
import app.common.MatrixUtil
import app.common.ScreenUtil
import java.util.ArrayList
import java.util.Arrays
import javax.microedition.khronos.opengles.GL10
import kotlin.math.abs
import math.MathUtil

/**
 * 超级壁纸Graffiti样式。
 */
class GraffitiRenderer(context: Context) : BaseSuperWallpaperRenderer(context) {
    /**
     * Set by the AOD-to-lock decoder's first-frame callback and cleared by its error callback.
     * afterLoadVideo reports onSurfaceViewCreated only when this flag and lock2AodCreateSuccess
     * are both true. loadResources resets it to false before it creates new decoders.
     */
    private var aod2LockCreateSuccess = false

    /**
     * The lock-to-AOD counterpart of aod2LockCreateSuccess. It has the same lifecycle: cleared in
     * loadResources, set by the first decoded frame, and cleared again on a decoder error.
     */
    private var lock2AodCreateSuccess = false

    // Aod切换至锁屏视频数据源
    private var aodToLockVideoTexture: VideoTexture? = null

    // 锁屏切换至Aod视频数据源
    private var lockToAodVideoTexture: VideoTexture? = null

    // 当前播放置顶mp4数据源
    private var curVideoTexture: VideoTexture? = null

    /**
     * Top offset in pixels of the video player at the far end of a sliding transition. In
     * onDrawFrame, realHeight moves from aodOffset toward this value as offsetProcess goes from 0
     * to 1.
     */
    private var defaultOffset = 0

    /**
     * Top offset where the video starts a sliding transition: realHeight = defaultOffset + (1 -
     * offsetProcess) * (aodOffset - defaultOffset). For example, with aodOffset 300, defaultOffset
     * 150 and offsetProcess 0, the result is 300. When a stage ends it is overwritten with
     * realHeight, so the next stage starts from where the video stopped.
     */
    private var aodOffset = 0

    /**
     * Holds the offset from setAodHeight while deburning. It is used in place of systemUiHeight as
     * the starting offset for AOD-to-lock and for the burn-appear stage.
     */
    private var newOffset = 0

    /**
     * The video top offset last computed by onDrawFrame. It is copied into aodOffset at the end of
     * a stage.
     */
    private var realHeight = 0

    /**
     * Equals the aodHeight from setAodHeight minus the scaled VIDEO_TOP_PADDING. While it is still
     * 0, the first onSurfaceChanged seeds it, together with aodOffset and newOffset, from
     * defaultOffset.
     */
    private var systemUiHeight = 0

    // 视频主色背景颜色
    private var shaderColor = 0

    // 全局视频进度
    private var videoProcess = 0f

    // 小播放器宽度
    private var videoWidth = 0

    // 小播放器高度
    private var videoHeight = 0

    // 小播放器起始顶点x坐标
    private var videoStartX = 0

    // 小播放器偏移量进度
    private var offsetProcess = 0f

    // Aod状态距顶部高度
    private var aodTopMarginHeight = VIDEO_TOP_MARGIN

    /**
     * Maps linear video progress to eased progress. It is used only while isVideoAccelerate is
     * set, which happens after a reverse switch made past the halfway point of the video.
     * Android's PathInterpolator clamps inputs outside 0..1.
     */
    private var videoInterpolator = PathInterpolator(
        VIDEO_BEZIER0, VIDEO_BEZIER1, VIDEO_BEZIER2, VIDEO_BEZIER3
    ) // 小播放器动画插值器

    /**
     * Drives offsetProcess from elapsed milliseconds divided by 1600, so the video's vertical
     * slide runs on its own 1.6-second clock, independent of the channel durations.
     */
    private var videoUpInterpolator =
        CubicBezier(
            VIDEO_UP_RESPONSE,
            VIDEO_UP_BOUNCE,
            VIDEO_UP_VEL,
            VIDEO_UP_VEL_UNIT,
        )
    /**
     * AOD wallpaper height chosen per style in setConfigByGraffitiType and passed to
     * SuperWallpaperUtils.setAodHeight. It gains GRAFFITI_AOD_WALLPAPER_FOLD_OFFSET on folded,
     * non-large-screen devices.
     */
    private var aodWallpaperHeight = CUTE_AOD_HEIGHT

    /**
     * Width/height of the visible half of a video frame: VIDEO_WIDTH_FACTOR * width / height,
     * because each frame stores colour in its left half and an alpha mask in its right half. For
     * example, a 1440x720 video gives 0.5 * 1440 / 720 = 1.0, a square player. The value falls
     * back to 0.5 when no AOD-to-lock video exists.
     */
    private var videoRatio = 1.0f

    /**
     * While true, onDrawFrame does not end the stage even after the channels finish. It is cleared
     * once elapsed microseconds pass the current decoder's duration. Only stages that play their
     * video set it, and only when they are not one-frame.
     */
    private var isVideoRending = false

    /**
     * Chooses between eased (videoInterpolator) and clamped linear video progress. startStage
     * resets it to false and sets it only on a reverse or handover switch made when videoProcess >
     * 0.5.
     */
    private var isVideoAccelerate = false

    /**
     * startStage refuses to animate, reporting onRenderStop at once, until loadResources has run
     * through to its end.
     */
    private var resourceLoaded = false

    /**
     * Recomputed on every matrix calculation: true only on devices that are neither tablets nor
     * folded tablets. Only those devices get the fill-height correction in
     * checkImageMatrixFitWell.
     */
    private var needCheckImageMatrix = true

    /**
     * First argument for each channel's CubicBezier. loadInterpolator caches interpolators per
     * stage, so these values matter only the first time a stage's list is built.
     */
    private var springResponse = DoubleArray(RENDER_PARAMS)

    /**
     * Second CubicBezier argument for each channel, paired index by index with springResponse. The
     * burn stages do not reassign it, but loadInterpolator does not read it for those stages.
     */
    private var springBounce = DoubleArray(RENDER_PARAMS)

    /**
     * curStage as it was when startStage was last called, captured before curStage is overwritten.
     * Compared with 0 to decide the one-frame AOD-to-lock redraw count.
     */
    private var lastState = 0

    /**
     * isAnimInOneFrame from the previous startStage call. Used with lastState to decide whether
     * frameCount is seeded.
     */
    private var lastFirstFrame = false

    /**
     * Remaining redraw requests for a one-frame AOD-to-lock. It is seeded to FRAME_COUNT (3),
     * decremented after each such single-frame draw, and postDraw(0) is requested while it stays
     * positive.
     */
    private var frameCount = 0

    /**
     * Deburning flag from the last setAodHeight. It picks newOffset over systemUiHeight as the
     * AOD-to-lock start offset.
     */
    private var isDeburning = false

    /**
     * 素材内容
     */
    private var resource: GraffitiResource? = null

    // 桌面状态矩阵参数
    private var deskMatrixParam: WallpaperMatrixParam? = null

    // 锁屏状态矩阵参数
    private var lockMatrixParam: WallpaperMatrixParam? = null

    // Aod状态矩阵参数
    private var aodMatrixParam: WallpaperMatrixParam? = null

    /**
     * Desktop params computed with portrait-ordered screen dimensions. On tablets
     * setRenderParamByOrientation copies this into deskMatrixParam when width < height.
     */
    private var mainDeskMatrixParam: WallpaperMatrixParam? = null

    /**
     * Desktop params computed with width and height swapped; only filled on tablets, for landscape
     * orientation.
     */
    private var otherDeskMatrixParam: WallpaperMatrixParam? = null

    /**
     * Lock params for portrait-ordered screen dimensions, the lock counterpart of
     * mainDeskMatrixParam.
     */
    private var mainLockMatrixParam: WallpaperMatrixParam? = null

    /**
     * Lock params for swapped dimensions, filled only on tablets.
     */
    private var otherLockMatrixParam: WallpaperMatrixParam? = null

    /** 视频着色器 */
    private var videoProgram: ShaderProgram? = null

    // 壁纸着色器
    private var wallpaperProgram: ShaderProgram? = null

    // 深度图着色器
    private var depthProgram: ShaderProgram? = null

    // 壁纸纹理
    private var wallpaperTexture: SuperWallpaperTexture? = null

    // 深度图纹理
    private var depthTexture: SuperWallpaperTexture? = null

    /**
     * Presentation time where video playback starts, in the same microsecond units as
     * curVideoStartTime. pts = videoStartTime + (videoEndTime - videoStartTime) * videoProcess, so
     * a start time above the end time plays the video backwards.
     */
    private var videoStartTime = 0L

    /**
     * Presentation time reached when videoProcess hits 1. A reverse switch can set it below
     * videoStartTime.
     */
    private var videoEndTime = 0L

    // 当前视频播放时长
    private var videoDuration = 1L

    /**
     * 构造方法
     */
    init {
        // Sizes the base render-state storage to RENDER_PARAMS (8) channels, matching the
        // eight-entry arrays built in initialRenderParams.
        initRenderStateArray(RENDER_PARAMS)
        // Name given to the render thread for this renderer.
        uxThreadName = "GLGraffiti"
    }

    /** 获取矩阵参数，为空时使用默认值 */
    private fun getWallpaperMatrixParam(
        type: Int,
        param: WallpaperMatrixParam?,
    ): WallpaperMatrixParam = param ?: when (type) {
        // A non-null param is returned unchanged. Otherwise a fallback is built in which only the
        // lock type zooms to 1.1 and every type has zero translation.
        TYPE_AOD -> {
            WallpaperMatrixParam(1.0f, 0.0f, 0.0f)
        }
        TYPE_LOCK -> {
            WallpaperMatrixParam(1.1f, 0.0f, 0.0f)
        }
        else -> {
            WallpaperMatrixParam(1.0f, 0.0f, 0.0f)
        }
    }

    /**
     * Builds desktop, lock and AOD params by the same path for each string. It parses the matrix
     * string, builds a scale matrix from it (or an identity matrix), lays out a default width fit
     * when the string is empty, optionally stretches to fill the screen height, and then
     * normalises the matrix into a zoom relative to the width fit plus a UV offset for the
     * shader's u_matrix. A null resource yields three nulls.
     */
    private fun getWallpaperMatrixParam(
        imgWidth: Int,
        imgHeight: Int,
        scrWidth: Int,
        scrHeight: Int,
        resource: GraffitiResource?,
        desktopWallpaperMatrix: String?,
        lockWallpaperMatrix: String?,
    ): Triple<WallpaperMatrixParam?, WallpaperMatrixParam?, WallpaperMatrixParam?> {
        if (resource == null) {
            LogUtils.error(TAG, "GraffitiResource is invalid.")
            return Triple(null, null, null)
        }
        // Image-to-screen factor from width alone. For example, a 2160-wide image on a 1080 screen
        // gives 0.5. A zero width falls back to 1 so the division cannot fail.
        var device2BitmapRatio = if (imgWidth == 0) {
            1f
        } else {
            (scrWidth.toFloat()) / imgWidth
        }
        // A null string becomes empty before parsing. The isNullOrEmpty checks below still test
        // the original arguments.
        var desktopWallpaperString = desktopWallpaperMatrix
        if (desktopWallpaperString == null) {
            desktopWallpaperString = ""
        }
        val desktopWallpaperParam =
            MatrixUtil.parseWallpaperMatrix(desktopWallpaperString)
        var lockWallpaperString = lockWallpaperMatrix
        if (lockWallpaperString == null) {
            lockWallpaperString = ""
        }
        val lockWallpaperParam =
            MatrixUtil.parseWallpaperMatrix(lockWallpaperString)
        // The version comes from the desktop string when it is non-empty, otherwise from the lock
        // string, otherwise 0.
        val getVersionFrom =
            if (!desktopWallpaperMatrix.isNullOrEmpty()) {
                desktopWallpaperParam.version
            } else if (!lockWallpaperMatrix.isNullOrEmpty()) {
                lockWallpaperParam.version
            } else {
                0L
            }
        // A version below the threshold, including the 0 used when neither string is present,
        // multiplies the ratio by the resource's scaleFactor. Newer versions leave the width ratio
        // alone.
        val defaultIs1242Version =
            if (getVersionFrom < 15050014L) resource.scaleFactor else 1.0f
        device2BitmapRatio *= defaultIs1242Version
        val deskTopValues = FloatArray(MATRIX_NUM)
        // buildScaleMatrix may return null, in which case an identity Matrix is used, so later
        // postScale and postTranslate calls always have a target.
        val imageMatrix =
            MatrixUtil.buildScaleMatrix(
                desktopWallpaperParam.wallpaper1,
                wallpaperDensity,
                scrWidth,
                scrHeight,
                desktopWallpaperParam.version,
            ) ?: Matrix()
        // no htp matrix, use default matrix
        if (desktopWallpaperMatrix.isNullOrEmpty()) {
            // Default layout: scale the image to screen width, then shift it up by the scaled
            // fillBitmapHeight so that band is cropped off the top.
            imageMatrix.postScale(device2BitmapRatio, device2BitmapRatio)

            /**
             * 处理纵向长图
             */
            imageMatrix.postTranslate(
                0F,
                -device2BitmapRatio * (resource.fillBitmapHeight),
            )
            // When the rest of the image (imgHeight minus the fill band), once scaled, is shorter
            // than the screen, an extra downward shift is added. For example, imgHeight 2400, fill
            // 200, ratio 0.5 and scrHeight 2400 give 2200 * 0.5 = 1100 < 2400, so y shifts by 2400
            // / 0.5 - 2200 = 2600.
            if ((imgHeight - (resource.fillBitmapHeight)) * device2BitmapRatio < scrHeight) {
                imageMatrix.postTranslate(
                    0.0F,
                    scrHeight.toFloat() / device2BitmapRatio -
                        (imgHeight - (resource.fillBitmapHeight)),
                )
            }
        }

        /**
         * 检查计算出的imageMatrix是否可以铺满屏幕
         * 不满足需要进一步缩放
         */

        needCheckImageMatrix = !ScreenUtil.isTablet() && !ScreenUtil.isCouiFoldedTablet(context)
        // Only phone-style devices run the fit check, which enlarges the matrix when the image
        // bottom stops short of the screen bottom.
        if (needCheckImageMatrix) {
            checkImageMatrixFitWell(
                device2BitmapRatio,
                imgHeight,
                scrHeight,
                imageMatrix,
            )
        }
        // Matrix.getValues fills row-major order, so [0] is scaleX, [2] is transX and [5] is
        // transY.
        imageMatrix.getValues(deskTopValues)
        val deskTopValuesStr = Arrays.toString(deskTopValues)
        LogUtils.debug(TAG, "deskTopValues: $deskTopValuesStr")

        // On devices passing both ScreenUtil.isSeparateSoftDevice and the folded-tablet check,
        // transY is pushed down until the image bottom, imgHeight * scale + transY, reaches
        // scrHeight. For example, 2000 * 1 + 0 against 2200 moves transY to 200.
        if (ScreenUtil.isSeparateSoftDevice() &&
            ScreenUtil.isCouiFoldedTablet(context)
        ) {
            if (imgHeight * deskTopValues[0] + deskTopValues[5] < scrHeight) {
                deskTopValues[5] += (scrHeight - (imgHeight * deskTopValues[0] + deskTopValues[5]))
            }
        }

        // Normalisation for the shader: the zoom is scaleX divided by the base ratio, and the
        // offsets are negated translations in image-fraction units, using the class fields
        // imgWidth/imgHeight (initWallpaperMatrixParam passes the same values). For example,
        // scaleX 0.55 and ratio 0.5 give a zoom of 1.1, and transX -54 with imgWidth 2160 gives 54
        // / 0.5 / 2160 = 0.05.
        val deskTopParam = WallpaperMatrixParam(
            deskTopValues[0] / device2BitmapRatio,
            -deskTopValues[2] / device2BitmapRatio / this.imgWidth,
            -deskTopValues[5] / device2BitmapRatio / this.imgHeight,
        )
        // The lock matrix repeats the desktop steps using the lock string. Only the
        // ScreenUtil.isSeparateSoftDevice and folded-tablet bottom adjustment is not applied to
        // it.
        val lockValues = FloatArray(MATRIX_NUM)
        val lockImageMatrix =
            MatrixUtil.buildScaleMatrix(
                lockWallpaperParam.wallpaper1,
                wallpaperDensity,
                scrWidth,
                scrHeight,
                lockWallpaperParam.version,
            ) ?: Matrix()
        // no htp matrix, use default matrix
        if (lockWallpaperMatrix.isNullOrEmpty()) {
            // Same default width fit and fill-band crop as the desktop branch.
            lockImageMatrix.postScale(device2BitmapRatio, device2BitmapRatio)
            lockImageMatrix.postTranslate(
                0F,
                -device2BitmapRatio * (resource.fillBitmapHeight),
            ) // 处理纵向长图
            // Same short-image downward shift as the desktop branch.
            if ((
                    imgHeight -
                        (resource.fillBitmapHeight)
                    ) *
                device2BitmapRatio < scrHeight
            ) {
                lockImageMatrix.postTranslate(
                    0.0f,
                    (
                        scrHeight.toFloat() /
                            device2BitmapRatio
                        ) -
                        (imgHeight - (resource.fillBitmapHeight)),
                )
            }
        }

        // Same phone-only fill-height correction as for the desktop matrix.
        if (needCheckImageMatrix) {
            checkImageMatrixFitWell(
                device2BitmapRatio,
                imgHeight,
                scrHeight,
                lockImageMatrix,
            )
        }

        lockImageMatrix.getValues(lockValues)
        val lockValuesStr = Arrays.toString(lockValues)
        LogUtils.debug(TAG, "lockValues: $lockValuesStr")
        // Normalised exactly like deskTopParam.
        val lockParam = WallpaperMatrixParam(
            lockValues[0] / device2BitmapRatio,
            -lockValues[2] / device2BitmapRatio / this.imgWidth,
            -lockValues[5] / device2BitmapRatio / this.imgHeight,
        )
        // AOD starts as a separate copy of the lock values, so mutating one param's var fields
        // cannot alter the other.
        val aodParam =
            WallpaperMatrixParam(
                lockParam.scale,
                lockParam.transX,
                lockParam.transY)
        return Triple(deskTopParam, lockParam, aodParam)
    }

    /**
     * Called from both decoders' first-frame callbacks. onSurfaceViewCreated is reported only once
     * both flags are set. loadResources also reports it unconditionally at its own end.
     */
    private fun afterLoadVideo() {
        LogUtils.debug(
            TAG,
            "afterLoadResource, aod2LockCreateSuccess: $aod2LockCreateSuccess, " +
                "lock2AodCreateSuccess: $lock2AodCreateSuccess",
        )
        // Whichever decoder produces its first frame second triggers the report.
        if (aod2LockCreateSuccess && lock2AodCreateSuccess) {
            stateCallback?.onSurfaceViewCreated()
        }
    }

    // 计算小播放器大小与位置
    private fun calcVideoSizePosition() {
        // Tablets and folded non-large-screen devices get a fixed player width of 360 * 1.2 = 432
        // dp, scaled by density. Every other device uses the full screen width.
        val width: Int = if ((ScreenUtil.isTablet() || ScreenUtil.isFolded(context)) && !ScreenUtil.isFoldableLargeScreen(context)) {
            ContextUtils.scaleDimen(context, GRAFFITI_FOLD_PAD_WIDTH * GRAFFITI_FOLD_PAD_SCALE_FACTOR, wallpaperDensity).toInt()
        } else {
            scrWidth
        }
        videoWidth = width
        // For example, a 1080-pixel width gives a 1080 height at videoRatio 1.0 and 2160 at 0.5.
        videoHeight = (videoWidth / videoRatio).toInt()
        // Centres the player horizontally. For example, a 600-pixel player on a 1080 screen starts
        // at x = 240.
        videoStartX = (scrWidth - videoWidth) / 2
        LogUtils.error(
            TAG,
            "videoRatio -> $videoRatio, videoWidth -> $videoWidth, videoHeight -> $videoHeight, " +
                "videoStartX -> $videoStartX",
        )
    }

    /**
     * Enlarges the matrix uniformly when the scaled image bottom (imgHeight * scaleX + transY)
     * lies above scrHeight. postScale scales about the origin, so the translation grows too and
     * the bottom lands exactly on the screen edge. The factor argument is only logged.
     */
    private fun checkImageMatrixFitWell(
        factor: Float,
        imgHeight: Int,
        scrHeight: Int,
        imageMatrix: Matrix,
    ) {
        val matrix = FloatArray(MATRIX_NUM)
        imageMatrix.getValues(matrix)

        // 图片 Matrix 矩阵
        // scaleX,  skewX,   transX
        // skewY,   scaleY,  transY
        // persp0,  persp1,  persp2

        val scaleX = matrix[Matrix.MSCALE_X]
        val transY = matrix[Matrix.MTRANS_Y]

        LogUtils.debug(TAG, "checkImageMatrixFitWell imageMatrix = $imageMatrix")

        LogUtils.debug(
            TAG,
            "checkImageMatrixFitWell: scaleX = $scaleX, transY = $transY   " +
                "imgHeight = $imgHeight, scrHeight = $scrHeight factor = $factor",
        )

        // This uses scaleX as the vertical scale, since the matrices built here scale both axes
        // equally.
        val scaledHeight = imgHeight * scaleX
        // For example, imgHeight 2000, scaleX 0.5 and transY 100 give a bottom of 1100 against
        // 2200, so the ratio is 2.0 and the new bottom is 2 * (1000 + 100) = 2200.
        if (scaledHeight + transY < scrHeight) {
            val ratio = scrHeight / (scaledHeight + transY)
            imageMatrix.postScale(ratio, ratio)
        }
    }

    /**
     * depth判断需要区分老资源与新资源。
     */
    private fun getDepthState(): Boolean {
        // On tablets depth needs the original depth bitmap plus a resource flag for at least one
        // orientation. As a side effect this stores padHorzShowDepth and padVerShowDepth, which
        // setRenderParamByOrientation later reads.
        if (ScreenUtil.isTablet()) {
            val depthBitmap = resource?.originDepthWallpaper
            if (depthBitmap == null) {
                padHorzShowDepth = false
                padVerShowDepth = false
            } else {
                // A missing flag counts as false, so a tablet with a depth bitmap but neither flag
                // returns false.
                padHorzShowDepth = resource?.isHorizontalShowWallpaper ?: false
                padVerShowDepth = resource?.isVerticalShowWallpaper ?: false
                if (padVerShowDepth || padHorzShowDepth) {
                    return true
                }
            }
        } else if (isOldVersion) {
            // Old-version resources keep depth in depthBitmap.
            if (resource?.depthBitmap != null) {
                return true
            }
        } else {
            // New-version resources keep depth in originDepthWallpaper, the same field
            // loadResources uploads for them.
            if (resource?.originDepthWallpaper != null) {
                return true
            }
        }
        return false
    }

    /**
     * Sets the active desk, lock and AOD params. It must run after imgWidth and imgHeight are
     * known because the matrix math divides by them.
     */
    private fun initWallpaperMatrixParam() {
        LogUtils.debug(TAG, "initWallpaperMatrixParam, isOldVersion: $isOldVersion")
        // Old-version resources ignore any stored matrix strings and use the fixed defaults.
        if (isOldVersion) {
            mainDeskMatrixParam = getWallpaperMatrixParam(TYPE_DESK, null)
            mainLockMatrixParam = getWallpaperMatrixParam(TYPE_LOCK, null)
            aodMatrixParam = getWallpaperMatrixParam(TYPE_AOD, null)
            deskMatrixParam = mainDeskMatrixParam
            lockMatrixParam = mainLockMatrixParam
            return
        }
        // A null resource in the new-version path leaves every param unchanged.
        resource?.let {
            var scrWidth = this.scrWidth
            var scrHeight = this.scrHeight
            // Tablets always compute the main params in portrait order (shorter side as width), so
            // main means portrait whatever the current rotation.
            if (ScreenUtil.isTablet()) {
                scrWidth = Math.min(this.scrWidth, this.scrHeight)
                scrHeight = Math.max(this.scrWidth, this.scrHeight)
            }
            val mainWallpaper =
                getWallpaperMatrixParam(
                    imgWidth,
                    imgHeight,
                    scrWidth,
                    scrHeight,
                    it,
                    it.desktopWallpaperMatrix,
                    it.lockWallpaperMatrix,
                )
            mainDeskMatrixParam = mainWallpaper.first
            mainLockMatrixParam = mainWallpaper.second
            aodMatrixParam = mainWallpaper.third
            deskMatrixParam = mainDeskMatrixParam
            lockMatrixParam = mainLockMatrixParam
            // Tablets also compute params with width and height swapped for the other orientation,
            // from the resource's separate matrix strings.
            if (ScreenUtil.isTablet()) {
                val otherWallpaper =
                    getWallpaperMatrixParam(
                        imgWidth,
                        imgHeight,
                        scrHeight,
                        scrWidth,
                        it,
                        it.otherDesktopWallpaperMatrix,
                        it.otherLockWallpaperMatrix,
                    )
                otherDeskMatrixParam = otherWallpaper.first
                otherLockMatrixParam = otherWallpaper.second
                // A tablet already in landscape switches the active params to the swapped set at
                // once.
                if (ScreenUtil.getOrientation(context) == Configuration.ORIENTATION_LANDSCAPE) {
                    deskMatrixParam = otherDeskMatrixParam
                    lockMatrixParam = otherLockMatrixParam
                }
            }
        }
    }

    /**
     * 初始化starts, ends数组
     * 初始化视频播放起始位置
     * 初始化视频播放时长
     *
     * @param stage
     * @param oneFrame
     */
    private fun initialRenderParams(stage: Int, oneFrame: Boolean) {
        // Null params are replaced with the type defaults, so the !! reads in every branch below
        // get values from getWallpaperMatrixParam even before a resource has been loaded.
        aodMatrixParam = getWallpaperMatrixParam(TYPE_AOD, aodMatrixParam)
        lockMatrixParam = getWallpaperMatrixParam(TYPE_LOCK, lockMatrixParam)
        deskMatrixParam = getWallpaperMatrixParam(TYPE_DESK, deskMatrixParam)
        // Each branch sets the decoder, rewinds decoders and builds the eight-channel starts,
        // ends, durations (ms) and spring arrays. Stages not listed leave every array as it was.
        when (stage) {
            /**
             * AOD -> 锁屏
             */
            STAGE_AOD_TO_LOCK -> {
                // AOD-to-lock plays the AOD-to-lock decoder forward over its full length.
                curVideoTexture = aodToLockVideoTexture

                // A one-frame request rewinds the video to its first frame. It seeds three
                // follow-up draws only when the previous call was animated and the previous stage
                // was 0.
                if (isAnimInOneFrame) {
                    curVideoTexture?.setPresentationTime(0)
                    if (!lastFirstFrame && lastState == 0) {
                        frameCount = FRAME_COUNT
                    }
                }

                // The opposite decoder is rewound so a later lock-to-AOD starts from its first
                // frame.
                lockToAodVideoTexture?.setPresentationTime(0)
                // Only animated runs wait for the video to finish before the stage may end.
                isVideoRending = !oneFrame

                // Full-length forward playback: pts goes from 0 to the decoder duration.
                videoStartTime = 0L
                videoEndTime = curVideoTexture?.duration ?: 0L
                videoDuration = curVideoTexture?.duration ?: 0L

                // AOD start state: wallpaper at the AOD zoom and offset, video visible, and
                // wallpaper and depth alpha at 0.
                starts =
                    floatArrayOf(
                        1.0f, // 0
                        aodMatrixParam!!.scale, // 1
                        1.0f, // 2
                        0.0f, // 3
                        0.0f, // 4
                        0.0f, // 5
                        aodMatrixParam!!.transX, // 6
                        aodMatrixParam!!.transY, // 7
                    )

                // Lock end state: wallpaper and depth fully shown, video still visible.
                ends =
                    floatArrayOf(
                        1.0f,
                        lockMatrixParam!!.scale,
                        1.0f,
                        1.0f,
                        1.0f,
                        1.0f,
                        lockMatrixParam!!.transX,
                        lockMatrixParam!!.transY,
                    )

                // The longest entries, 817 ms at channels 1, 6 and 7, set the stage length;
                // startStage picks the first of them, channel 1, as maxDurationIndex.
                durations = floatArrayOf(1.0f, 817.0f, 1.0f, 750.0f, 750.0f, 417.0f, 817.0f, 817.0f)
                // Listed by channel like durations.
                springResponse = doubleArrayOf(1.0, 0.6, 0.1, 0.99, 0.99, 0.2, 0.6, 0.6)
                springBounce = doubleArrayOf(0.0, 0.15, 0.0, 0.0, 0.0, 0.0, 0.15, 0.15)
            }
            /**
             * 锁屏 -> AOD
             */
            STAGE_LOCK_TO_AOD -> {
                // Lock-to-AOD plays the lock-to-AOD decoder forward and rewinds the AOD-to-lock
                // one.
                curVideoTexture = lockToAodVideoTexture
                aodToLockVideoTexture?.setPresentationTime(0)
                isVideoRending = !oneFrame

                videoStartTime = 0L
                videoEndTime = curVideoTexture?.duration ?: 0L
                videoDuration = curVideoTexture?.duration ?: 0L

                // Mirror image of the AOD-to-lock arrays: lock values become the starts and the
                // AOD values the ends.
                starts =
                    floatArrayOf(
                        1.0f,
                        lockMatrixParam!!.scale,
                        1.0f,
                        1.0f,
                        1.0f,
                        1.0f,
                        lockMatrixParam!!.transX,
                        lockMatrixParam!!.transY,
                    )

                ends =
                    floatArrayOf(
                        1.0f,
                        aodMatrixParam!!.scale,
                        1.0f,
                        0.0f,
                        0.0f,
                        0.0f,
                        aodMatrixParam!!.transX,
                        aodMatrixParam!!.transY,
                    )

                // The main zoom and offset channels run 850 ms, and the fades run 500 ms and 250
                // ms.
                durations = floatArrayOf(1.0f, 850.0f, 1.0f, 500.0f, 500.0f, 250.0f, 850.0f, 850.0f)
                springResponse = doubleArrayOf(1.0, 0.6, 0.1, 0.5, 0.5, 0.2, 0.6, 0.6)
                springBounce = doubleArrayOf(0.0, 0.15, 0.0, 0.0, 0.0, 0.0, 0.15, 0.15)
            }
            /**
             * 锁屏 -> 桌面
             */
            STAGE_LOCK_TO_DESKTOP -> {
                // Lock-to-desktop sets neither isVideoRending nor video times. onDrawFrame does
                // not seek video in this stage; it shrinks the player via channel 0 (1 to 0.8) and
                // fades it via channel 2 (1 to 0).
                curVideoTexture = lockToAodVideoTexture
                aodToLockVideoTexture?.setPresentationTime(0)
                starts =
                    floatArrayOf(
                        1.0f,
                        lockMatrixParam!!.scale,
                        1.0f,
                        1.0f,
                        1.0f,
                        1.0f,
                        lockMatrixParam!!.transX,
                        lockMatrixParam!!.transY,
                    )

                // Desktop end state: video scaled to 0.8 and hidden, wallpaper at desktop zoom and
                // offset, and depth alpha fully on.
                ends =
                    floatArrayOf(
                        0.8f,
                        deskMatrixParam!!.scale,
                        0.0f,
                        1.0f,
                        1.0f,
                        0.0f,
                        deskMatrixParam!!.transX,
                        deskMatrixParam!!.transY,
                    )

                // Here channel 0 animates for 817 ms while channels 3 and 4 snap in 1 ms because
                // their start and end are both 1.
                durations = floatArrayOf(817.0f, 817.0f, 417.0f, 1.0f, 1.0f, 417.0f, 817.0f, 817.0f)
                springResponse = doubleArrayOf(0.6, 0.6, 0.5, 0.0, 0.0, 0.2, 0.6, 0.6)
                springBounce = doubleArrayOf(0.15, 0.15, 0.0, 0.0, 0.0, 0.0, 0.15, 0.15)
            }
            /**
             * AOD -> 桌面
             */
            STAGE_AOD_TO_DESKTOP -> {
                // AOD-to-desktop rewinds the AOD-to-lock decoder, and onDrawFrame does not advance
                // video in this stage.
                curVideoTexture = aodToLockVideoTexture
                aodToLockVideoTexture?.setPresentationTime(0)

                starts =
                    floatArrayOf(
                        1.0f,
                        aodMatrixParam!!.scale,
                        1.0f,
                        0.0f,
                        0.0f,
                        0.0f,
                        aodMatrixParam!!.transX,
                        aodMatrixParam!!.transY,
                    )

                ends =
                    floatArrayOf(
                        1.0f,
                        deskMatrixParam!!.scale,
                        0.0f,
                        1.0f,
                        1.0f,
                        0.0f,
                        deskMatrixParam!!.transX,
                        deskMatrixParam!!.transY,
                    )

                // The spring values here have zero bounce on every channel.
                durations = floatArrayOf(1.0f, 817.0f, 250.0f, 250.0f, 250.0f, 1.0f, 817.0f, 817.0f)
                springResponse = doubleArrayOf(0.0, 0.5, 0.5, 0.5, 0.2, 0.0, 0.5, 0.5)
                springBounce = doubleArrayOf(0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0)
            }
            /**
             * 桌面 -> AOD
             */
            STAGE_DESKTOP_TO_AOD -> {
                // Desktop-to-AOD plays the lock-to-AOD decoder over its full length.
                curVideoTexture = lockToAodVideoTexture
                lockToAodVideoTexture?.setPresentationTime(0)

                isVideoRending = !oneFrame
                videoStartTime = 0L
                videoEndTime = curVideoTexture?.duration ?: 0L
                videoDuration = curVideoTexture?.duration ?: 0L

                starts =
                    floatArrayOf(
                        1.0f,
                        deskMatrixParam!!.scale,
                        0.0f,
                        1.0f,
                        1.0f,
                        0.0f,
                        deskMatrixParam!!.transX,
                        deskMatrixParam!!.transY,
                    )

                ends =
                    floatArrayOf(
                        1.0f,
                        aodMatrixParam!!.scale,
                        1.0f,
                        0.0f,
                        0.0f,
                        0.0f,
                        aodMatrixParam!!.transX,
                        aodMatrixParam!!.transY,
                    )

                // The wallpaper zoom and offset move in 417 ms, and the video fade-in on channel 2
                // takes 817 ms.
                durations = floatArrayOf(1.0f, 417.0f, 817.0f, 1.0f, 1.0f, 1.0f, 417.0f, 417.0f)
                springResponse = doubleArrayOf(0.0, 0.5, 0.2, 0.3, 0.4, 0.0, 0.5, 0.5)
                springBounce = doubleArrayOf(0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0)
            }
            /**
             * 防烧屏消失
             */
            STAGE_BURN_AOD_DIS -> {
                // Burn-disappear fades only channel 2 (video alpha) from 1 to 0 over 610 ms, using
                // deBurnDisInterpolator rather than spring curves.
                curVideoTexture = aodToLockVideoTexture
                aodToLockVideoTexture?.setPresentationTime(0)
                starts =
                    floatArrayOf(
                        1.0f,
                        aodMatrixParam!!.scale,
                        1.0f,
                        0.0f,
                        0.0f,
                        0.0f,
                        aodMatrixParam!!.transX,
                        aodMatrixParam!!.transY,
                    )

                ends =
                    floatArrayOf(
                        1.0f,
                        aodMatrixParam!!.scale,
                        0.0f,
                        0.0f,
                        0.0f,
                        0.0f,
                        aodMatrixParam!!.transX,
                        aodMatrixParam!!.transY,
                    )

                // Every channel except 2 has a 1 ms duration with equal start and end values, so
                // channel 2 alone sets the stage length.
                durations = floatArrayOf(1.0f, 1.0f, 610.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f)
                // springBounce is left as the previous stage set it, but burn stages never build
                // CubicBezier lists from either spring array.
                springResponse = doubleArrayOf(0.0, 0.5, 0.4, 0.5, 0.5, 0.0, 0.5, 0.5)
            }
            /**
             * 防烧屏出现
             */
            STAGE_BURN_AOD_APPEAR -> {
                ContextUtils.scaleDimen(context, aodTopMarginHeight, wallpaperDensity)
                // The video ends at the standard margin, and it starts from the deburning offset
                // most recently stored by setAodHeight.
                defaultOffset = aodTopMarginHeight.toInt()
                // onDrawFrame holds realHeight at aodOffset for burn stages, so the video
                // reappears at newOffset with no vertical slide.
                aodOffset = newOffset
                curVideoTexture?.setPresentationTime(0)

                starts =
                    floatArrayOf(
                        1.0f,
                        aodMatrixParam!!.scale,
                        0.0f,
                        0.0f,
                        0.0f,
                        0.0f,
                        aodMatrixParam!!.transX,
                        aodMatrixParam!!.transY,
                    )

                ends =
                    floatArrayOf(
                        1.0f,
                        aodMatrixParam!!.scale,
                        1.0f,
                        0.0f,
                        0.0f,
                        0.0f,
                        aodMatrixParam!!.transX,
                        aodMatrixParam!!.transY,
                    )

                // Burn-appear fades channel 2 from 0 to 1 over 910 ms.
                durations = floatArrayOf(1.0f, 1.0f, 910.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f)
                springResponse = doubleArrayOf(0.0, 0.5, 0.4, 0.5, 0.5, 0.0, 0.5, 0.5)
            }
            /**
             * 桌面 -> 锁屏
             */
            STAGE_DESKTOP_TO_LOCK -> {
                // Desktop-to-lock rewinds the lock-to-AOD decoder; onDrawFrame pins its progress
                // to 0 for this stage.
                curVideoTexture = lockToAodVideoTexture
                lockToAodVideoTexture?.setPresentationTime(0)
                videoStartTime = 0L

                starts =
                    floatArrayOf(
                        0.8f,
                        deskMatrixParam!!.scale,
                        0.0f,
                        1.0f,
                        1.0f,
                        0.0f,
                        deskMatrixParam!!.transX,
                        deskMatrixParam!!.transY,
                    )

                ends =
                    floatArrayOf(
                        1.0f,
                        lockMatrixParam!!.scale,
                        1.0f,
                        1.0f,
                        1.0f,
                        1.0f,
                        lockMatrixParam!!.transX,
                        lockMatrixParam!!.transY,
                    )

                // The lock wallpaper zoom and offset arrive in 417 ms, and the video fade on
                // channel 2 takes 817 ms.
                durations = floatArrayOf(1.0f, 417.0f, 817.0f, 1.0f, 1.0f, 1.0f, 417.0f, 417.0f)
                springResponse = doubleArrayOf(0.6, 0.6, 0.5, 0.0, 0.0, 0.2, 0.6, 0.6)
                springBounce = doubleArrayOf(0.15, 0.15, 0.0, 0.0, 0.0, 0.0, 0.15, 0.15)
            }
            else -> {}
        }
    }

    /**
     * 判断是否为反向阶段
     * AOD -> 锁屏 与 锁屏 -> AOD 互为反向
     * @param beginStage
     * @param endStage
     * @return Boolean
     */
    private fun isReverseStage(
        beginStage: Int,
        endStage: Int,
    ): Boolean =
        when (beginStage) {
            // Only the AOD-to-lock and lock-to-AOD pair count as reverses; every other pair
            // returns false.
            STAGE_AOD_TO_LOCK -> endStage == STAGE_LOCK_TO_AOD
            STAGE_LOCK_TO_AOD -> endStage == STAGE_AOD_TO_LOCK
            else -> false
        }

    /**
     * 加载插值器
     */
    private fun loadInterpolator(stage: Int) {
        // Burn stages get a fresh PathInterpolator on every call and leave curInterpolatorList
        // untouched.
        if (stage == STAGE_BURN_AOD_DIS) {
            deBurnDisInterpolator = PathInterpolator(0.3f, 0f, 0.1f, 1f)
        } else if (stage == STAGE_BURN_AOD_APPEAR) {
            deBurnAppearInterpolator = PathInterpolator(0.41f, 0f, 0.82f, 1f)
        } else {
            // Other stages build one CubicBezier per channel from the current spring arrays only
            // on first use. After that, the cached list for the stage is reused whatever the
            // spring arrays now hold.
            if (!interpolatorMap.containsKey(stage)) {
                val bezierInterpolators = ArrayList<CubicBezier>()
                for (i in springResponse.indices) {
                    bezierInterpolators.add(CubicBezier(springResponse[i], springBounce[i]))
                }
                interpolatorMap[stage] = bezierInterpolators
            }
            curInterpolatorList = interpolatorMap[stage]!!
        }
    }

    /**
     * 加载GL所需的资源
     */
    private fun loadResources() {
        // Density is read first because every scaleDimen call below depends on it.
        wallpaperDensity = ContextUtils.getDisplayDensityDpi(context)
        LogUtils.debug(TAG, "loadResources density:$wallpaperDensity")
        // Without a colour the method returns early, leaving resourceLoaded false, so startStage
        // keeps reporting an immediate stop.
        if (resource?.color == null) {
            LogUtils.error(TAG, "resource is null")
            return
        }
        // The margin is recomputed before the component offset is added, so repeated loads do not
        // pile up offsets.
        resetDefaultHeight()
        resource?.let {
            // 组件条高度适配
            if (it.hasComponent) {
                // Resources with a component bar push the video down by COMPONENT_HEIGHT (76),
                // scaled by density.
                aodTopMarginHeight += ContextUtils.scaleDimen(context, COMPONENT_HEIGHT.toFloat(), wallpaperDensity)
            }
        }
        // An empty or missing colour falls back to a fixed default before parsing.
        val resColor = resource?.color ?: "#ff0000"
        val resColorS = if (resColor.isEmpty()) {
            LogUtils.error(TAG, "resColor is empty")
            "#ff0000"
        } else {
            resColor
        }
        shaderColor = Color.parseColor(resColorS)

        // Any previous wallpaper texture is deleted before a new one is created.
        wallpaperTexture?.delete()
        wallpaperTexture = null
        val topTex = SuperWallpaperTexture(GLES20.GL_TEXTURE_2D)

        // A missing originWallpaper marks the resource as old version. That flag selects the depth
        // source, the fixed matrix defaults and which bitmaps the fold release frees.
        if (resource?.originWallpaper == null) {
            isOldVersion = true
            LogUtils.debug(TAG, "originWallpaper is null")
            val wallpaperBitmap = resource?.wallpaperBitmap
            if (wallpaperBitmap != null) {
                if (!wallpaperBitmap.isRecycled) {
                    topTex.loadTextureByBitmap(wallpaperBitmap)
                } else {
                    LogUtils.error(TAG, "wallpaperBitmap is null")
                }
            } else {
                LogUtils.error(TAG, "wallpaperBitmap is null")
            }
        } else {
            isOldVersion = false
            topTex.loadTextureByBitmap(resource?.originWallpaper)
        }
        wallpaperTexture = topTex
        // Texture size becomes the image size. If nothing loaded (0 size), the screen size is used
        // so the later divisions by imgWidth and imgHeight do not divide by zero.
        imgWidth = topTex.width
        imgHeight = topTex.height
        // The fallback applies when either dimension is 0.
        if (imgWidth == 0 || imgHeight == 0) {
            imgWidth = scrWidth
            imgHeight = scrHeight
        }
        // Computed only after imgWidth and imgHeight are final, since the vertical ratio derives
        // from them.
        renderScaleWallpaper()

        // Decides whether the depth layer is created and drawn; on tablets it also fills the
        // per-orientation depth flags.
        depthOn = getDepthState()

        depthTexture?.delete()
        depthTexture = null
        // The depth texture is created even when its bitmap turns out to be null; nothing is
        // uploaded into it then.
        if (depthOn) {
            LogUtils.debug(TAG, "GraffitiRenderer Depth ON.")
            val depthBitmap =
                if (isOldVersion) resource?.depthBitmap else resource?.originDepthWallpaper
            val depthTex = SuperWallpaperTexture(GLES20.GL_TEXTURE_2D)
            if (depthBitmap != null) {
                depthTex.loadTextureByBitmap(depthBitmap)
            }
            depthTexture = depthTex
        } else {
            LogUtils.debug(TAG, "GraffitiRenderer Depth OFF.")
            depthTexture = null
        }
        setPadDepthState()
        // Selects shader mode and AOD height from the resource's special style name, or the
        // default when absent.
        setConfigByGraffitiType(resource?.frontElementConfig?.special ?: "")
        // Publishes the style's AOD height, scaled by density.
        SuperWallpaperUtils.setAodHeight(context, aodWallpaperHeight, wallpaperDensity)
        // Runs after texture upload because it reads imgWidth and imgHeight.
        initWallpaperMatrixParam()

        // Both flags stay false until each new decoder delivers its first frame.
        aod2LockCreateSuccess = false
        lock2AodCreateSuccess = false
        // Folded tablets only free the old decoders' GL resources. Other devices fully release
        // them and drop the references. Either way the fields are reassigned just below.
        if (ScreenUtil.isCouiFoldedTablet(context)) {
            aodToLockVideoTexture?.releaseGLResources()
            lockToAodVideoTexture?.releaseGLResources()
        } else {
            aodToLockVideoTexture?.release()
            aodToLockVideoTexture = null
            lockToAodVideoTexture?.release()
            lockToAodVideoTexture = null
        }
        // A resource without the video leaves the field null. A constructor failure is logged, and
        // on folded tablets the shared "graffiti" resource is released.
        runCatching {
            aodToLockVideoTexture =
                resource?.aod2LockVideo?.let {
                    LogUtils.error(TAG, "create aodToLockVideoTexture")
                    VideoTexture(
                        it.videoExtractor,
                        it.mediaCodec,
                        object : VideoTexture.FrameListener {
                            override fun firstFrameAvailable() {
                                aod2LockCreateSuccess = true
                                afterLoadVideo()
                            }

                            override fun onError() {
                                LogUtils.error(TAG, "create aodToLockVideoTexture error")
                                aod2LockCreateSuccess = false
                            }
                        },
                    )
                }
        }.onFailure {
            LogUtils.error(TAG, "create aod2lockVideo VideoTexture failed: ${it.message}")
            if (ScreenUtil.isCouiFoldedTablet(context)) {
                // Triggered by an AOD-to-lock decoder failure only on folded tablets.
                CwpManager.getInstance().releaseSuperWallpaperResource("graffiti")
            }
        }
        // Rewinds the new decoder so its first use starts at frame 0.
        aodToLockVideoTexture?.setPresentationTime(0)
        runCatching {
            lockToAodVideoTexture =
                resource?.lock2AodVideo?.let {
                    LogUtils.error(TAG, "create lockToAodVideoTexture")
                    VideoTexture(
                        it.videoExtractor,
                        it.mediaCodec,
                        object : VideoTexture.FrameListener {
                            override fun firstFrameAvailable() {
                                lock2AodCreateSuccess = true
                                afterLoadVideo()
                            }

                            override fun onError() {
                                LogUtils.error(TAG, "create lockToAodVideoTexture error")
                                lock2AodCreateSuccess = false
                            }
                        },
                    )
                }
        }.onFailure {
            LogUtils.error(TAG, "create lock2AodVideo VideoTexture failed: ${it.message}")
            // This failure path releases the shared resource on every device, not only folded
            // tablets.
            CwpManager.getInstance().releaseSuperWallpaperResource("graffiti")
        }
        lockToAodVideoTexture?.setPresentationTime(0)
        // Bitmaps are released after upload. Folded tablets keep the set that matches the version
        // that was loaded.
        if (ScreenUtil.isCouiFoldedTablet(context)) {
            releaseFoldDeviceBitmapResource()
        } else {
            releaseBitmapResource()
        }
        // AOD-to-lock becomes the starting decoder, matching the initial AOD state.
        curVideoTexture = aodToLockVideoTexture
        // Computed here because the aspect needs a created decoder; calcVideoSizePosition reads it
        // next.
        videoRatio = aodToLockVideoTexture?.let {
            VIDEO_WIDTH_FACTOR * it.width / it.height
        } ?: 0.5f
        // Recomputes player width, height and x from the new ratio.
        calcVideoSizePosition()
        // Marks loading done and reports the surface created regardless of whether the decoders
        // have produced frames yet.
        resourceLoaded = true
        stateCallback?.onSurfaceViewCreated()
    }

    /**
     * 计算壁纸纵向缩放比例，用于实现背景图全屏，超出部分裁切效果。
     */
    private fun renderScaleWallpaper() {
        // Computes u_ratio.y = scrHeight / (imgHeight * scrWidth / imgWidth), the height the
        // width-fitted image would need to fill the screen. For example, a 1080x1920 image on a
        // 1080x2400 screen gives 2400 / 1920 = 1.25. The shader multiplies uv.y by it, so only
        // part of the image height is sampled.
        LogUtils.debug(TAG, "imageWith: $imgWidth, imageHeight: $imgHeight, scrWidth: $scrWidth, scrHeight: $scrHeight")
        // Phones whose view reports landscape-shaped sizes get scrWidth and scrHeight swapped in
        // the fields themselves, which persists for later layout.
        if (!ScreenUtil.isTablet() && !ScreenUtil.isCouiFoldedTablet(context) && scrWidth > scrHeight) {
            // 兼容竖屏（但是view宽高互换的情况）
            val currentScrWith = scrWidth
            scrWidth = scrHeight
            scrHeight = currentScrWith
        }

        val scaleX = 1.0f
        val scaleY: Float
        if (imgWidth > 0 &&
            imgHeight > 0
        ) {
            // A zero screen width falls back to a factor of 1.
            val defaultWidthRatio =
                if (scrWidth != 0) {
                    imgWidth.toFloat() / scrWidth
                } else {
                    1.0f
                }
            // imgHeight / defaultWidthRatio is the image height once scaled to screen width.
            scaleY =
                if (imgHeight != 0) scrHeight / (imgHeight / defaultWidthRatio) else 1.0f
        } else {
            scaleY = 1.0f
        }
        // Both shaders apply the same vertical ratio so the depth image stays aligned with the
        // wallpaper. Each program is skipped if it does not exist yet.
        wallpaperProgram?.run {
            GLES20.glUseProgram(program)
            GLES20.glUniform2f(
                GLES20.glGetUniformLocation(
                    program,
                    "u_ratio",
                ),
                scaleX,
                scaleY,
            )
        }
        depthProgram?.run {
            GLES20.glUseProgram(program)
            GLES20.glUniform2f(
                GLES20.glGetUniformLocation(
                    program,
                    "u_ratio",
                ),
                scaleX,
                scaleY,
            )
        }
        LogUtils.debug(TAG, "Wallpaper Ratio X: $scaleX, Y: $scaleY")
        // Unbinds the program after setting uniforms, leaving no program current.
        GLES20.glUseProgram(0)
    }

    /**
     * 设置Aod状态客户端动画高度
     *
     * @param stage Int 当前阶段
     */
    private fun setAodAnimateHeight(stage: Int) {
        // Tablets and always-on AOD use the standard margin at both ends, so the video never
        // slides vertically.
        if (ScreenUtil.isTablet() || ScreenUtil.isAodAlwaysOn(context)) {
            defaultOffset = aodTopMarginHeight.toInt()
            aodOffset = defaultOffset
            return
        }
        when (stage) {
            // AOD -> 锁屏
            STAGE_AOD_TO_LOCK -> {
                // The start offset is the deburning position while deburning, otherwise the AOD
                // height from system UI.
                aodOffset = if (isDeburning) {
                    newOffset
                } else {
                    systemUiHeight
                }
                // 将要切换到锁屏的完整结束高度
                defaultOffset = aodTopMarginHeight.toInt()

                // In a one-frame request with no known start offset, the standard margin is used
                // so the video is not drawn at the very top.
                if (isAnimInOneFrame && aodOffset == 0) {
                    aodOffset = aodTopMarginHeight.toInt()
                }
            }
            // 锁屏 -> AOD
            STAGE_LOCK_TO_AOD -> {
                // Going to AOD, the video starts at the margin and slides toward the system UI
                // height. aodOffset always holds the start of the slide, not the AOD side.
                aodOffset = aodTopMarginHeight.toInt()
                // A one-frame request keeps the video at the margin.
                defaultOffset = if (isAnimInOneFrame) {
                    aodTopMarginHeight.toInt()
                } else {
                    systemUiHeight
                }
            }
            // 锁屏 -> 桌面
            STAGE_LOCK_TO_DESKTOP -> {
                // The video stays at its current offset; onDrawFrame holds realHeight at aodOffset
                // in this stage.
                aodOffset = defaultOffset
            }
            // AOD -> 桌面
            STAGE_AOD_TO_DESKTOP -> {
                // The video is drawn at the system UI height, and realHeight slides from there
                // toward defaultOffset.
                aodOffset = systemUiHeight
            }
            // 桌面 -> AOD
            STAGE_DESKTOP_TO_AOD -> {
                // The slide goes from the margin to the system UI height.
                aodOffset = aodTopMarginHeight.toInt()
                defaultOffset = systemUiHeight
            }
            // 桌面 -> 锁屏
            STAGE_DESKTOP_TO_LOCK -> {
                // onDrawFrame holds the video at the margin in this stage.
                aodOffset = aodTopMarginHeight.toInt()
            }
            else -> {}
        }
    }

    /**
     * Sets the video shader's renderMode and the AOD height for a style name. Unknown names,
     * including an empty string, use the default height with mode 0.
     */
    private fun setConfigByGraffitiType(graffitiType: String) {
        var mode = 0
        // Mode 1 makes the video shader add 1 - red to every colour component and multiply the
        // result by the alpha mask.
        if (graffitiType == "cute_new") {
            mode = 1
        }
        videoProgram?.run {
            GLES20.glUseProgram(program)
            GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "renderMode"), mode)
        }
        // The style names map to fixed dp heights; "cute_new" shares the "cute" height.
        aodWallpaperHeight = when (graffitiType) {
            "cute" -> CUTE_AOD_HEIGHT
            "cute_new" -> CUTE_AOD_HEIGHT
            "fast" -> FAST_AOD_HEIGHT
            "brilliant" -> BRILLIANT_AOD_HEIGHT
            "gameon" -> GAME_ON_AOD_HEIGHT
            "keep" -> KEEP_AOD_HEIGHT
            else -> CUTE_AOD_HEIGHT
        }
        // Folded devices that are not foldable large screens add 30 to the chosen height.
        if (ScreenUtil.isFolded(context) && !ScreenUtil.isFoldableLargeScreen(context)) {
            aodWallpaperHeight += GRAFFITI_AOD_WALLPAPER_FOLD_OFFSET
        }
    }

    private fun updateRenderParam() {
        // The video transform is reset to identity every frame, so the lock-to-desktop scale below
        // never accumulates across frames.
        android.opengl.Matrix.setIdentityM(videoProgram?.matrix, 0)
        // Channel 2 drives the video alpha, channel 3 the wallpaper brightness (u_process, 0 black
        // to 1 full image), and channel 4 the depth alpha.
        videoProgram?.alpha = renderParams[2]
        wallpaperProgram?.alpha = renderParams[3]
        if (depthOn) {
            depthProgram?.alpha = renderParams[4]
        }
        // Only lock-to-desktop scales the video quad, by channel 0 moving from 1 to 0.8.
        if (curStage == STAGE_LOCK_TO_DESKTOP) {
            android.opengl.Matrix.scaleM(videoProgram?.matrix, 0, renderParams[0], renderParams[0], 1f)
        }
    }

    /**
     * Builds the three programs: video from an external OES texture, wallpaper, and depth. Each
     * registers the sampler name its shader uses.
     */
    override fun loadProgram() {
        val program = ShaderProgram(
            GlUtil.buildProgram(
                VIDEO_VERTEX,
                VIDEO_FRAGMENT,
            ),
        )
        // The video program starts fully opaque with mode 0.
        program.run {
            textures.add("oesVideoTexture")
            init()
            alpha = 1.0f
            setConfigByGraffitiType("")
        }
        videoProgram = program
        // The wallpaper program uses the shader that fades to black through u_process.
        wallpaperProgram = ShaderProgram(
            GlUtil.buildProgram(
                WALLPAPER_VERTEX_SHADER,
                WALLPAPER_FRAGMENT_SHADER,
            ),
        )
        wallpaperProgram?.run {
            textures.add("wallpaperTexture")
            init()
        }
        // The depth program uses the same UV transform as the wallpaper so the two layers line up.
        depthProgram = ShaderProgram(
            GlUtil.buildProgram(
                TEXTURE_VERTEX_SHADER,
                TEXTURE_FRAGMENT_SHADER,
            ),
        )
        depthProgram?.run {
            textures.add("depthTexture")
            init()
        }
    }

    /**
     * Configuration changes only recompute the video top margin; sizes are refreshed in
     * onSurfaceChanged.
     */
    override fun notifyConfigChanged() {
        resetDefaultHeight()
    }

    /**
     * Each frame interpolates the channels, seeks the video, checks whether the stage has ended,
     * and then draws wallpaper, video and depth in that order.
     */
    override fun onDrawFrame(gl: GL10?) {
        super.onDrawFrame(gl)

        // Nothing is drawn outside a stage started by startStage.
        if (!isRending) {
            LogUtils.error(TAG, "isRending is false, block onDrawFrame")
            return
        }
        // Elapsed milliseconds since startStage stamped startTime.
        val currentTime: Long = System.currentTimeMillis() - startTime
        val time = currentTime.toFloat()
        // One-frame mode assigns the starts array object itself to renderParams, so both names
        // share one array until either is reassigned.
        if (isAnimInOneFrame) {
            // 单帧模式直接填充为起始值
            renderParams = starts
        } else {
            when (curStage) {
                // Each channel's input is max(time - delay, 0) / duration, passed unclamped
                // through deBurnDisInterpolator. For example, 305 ms into burn-disappear gives 305
                // / 610 = 0.5 on channel 2.
                STAGE_BURN_AOD_DIS -> {
                    for (i in renderParams.indices) {
                        processes[i] = deBurnDisInterpolator.getInterpolation(
                            Math.max(time - delays[i], 0.0f) / durations[i],
                        )
                        renderParams[i] = starts[i] + processes[i] * (ends[i] - starts[i])
                    }
                }

                // Same per-channel formula with the appear interpolator. For example, 455 ms into
                // burn-appear gives 0.5 on channel 2.
                STAGE_BURN_AOD_APPEAR -> {
                    for (i in renderParams.indices) {
                        processes[i] = deBurnAppearInterpolator.getInterpolation(
                            Math.max(time - delays[i], 0.0f) / durations[i],
                        )
                        renderParams[i] = starts[i] + processes[i] * (ends[i] - starts[i])
                    }
                }
                else -> {
                    // Spring stages use the stage's cached CubicBezier list, one per channel.
                    for (i in renderParams.indices) {
                        processes[i] = curInterpolatorList[i].getInterpolation(
                            Math.max(time - delays[i], 0.0f) / durations[i],
                        )
                        renderParams[i] =
                            starts[i] + (ends[i] - starts[i]) * processes[i]
                        // Clamped to the start-end range, so any interpolator output outside 0..1
                        // cannot push a channel past either endpoint.
                        renderParams[i] =
                            MathUtil.clamp(
                                renderParams[i],
                                Math.min(starts[i], ends[i]),
                                Math.max(starts[i], ends[i]),
                            )
                    }
                }
            }
        } // end compute

        // Milliseconds times 1000 gives microseconds.
        val curVideoStartTime: Long =
            currentTime * VIDEO_TIME_FACTOR // 视频需要更新timestamp, us
        // Video is seeked only in stages that play a clip. The desktop-bound and burn stages leave
        // the decoder where it is.
        if (curStage != STAGE_LOCK_TO_DESKTOP &&
            curStage != STAGE_AOD_TO_DESKTOP &&
            curStage != STAGE_BURN_AOD_APPEAR &&
            curStage != STAGE_BURN_AOD_DIS
        ) {
            // Progress = elapsed microseconds / videoDuration. For example, 500 ms into a
            // 1,000,000 microsecond clip gives 0.5, or its eased value when accelerated.
            videoProcess =
                if (isVideoAccelerate) {
                    videoInterpolator.getInterpolation(
                        (curVideoStartTime.toFloat()) /
                            videoDuration,
                    )
                } else {
                    MathUtil.clamp(
                        (curVideoStartTime.toFloat()) /
                            videoDuration,
                        0f,
                        1f,
                    )
                }
            // One-frame requests and desktop-to-lock always show the first frame.
            if (isAnimInOneFrame || curStage == STAGE_DESKTOP_TO_LOCK) {
                videoStartTime = 0L
                videoProcess = 0f
            }

            // For example, start 0, end 1,000,000 and progress 0.5 give pts 500,000. After a
            // reverse with start 600,000 and end 0, progress 0.5 gives 300,000.
            val pts: Long =
                videoStartTime +
                    ((videoEndTime - videoStartTime) * videoProcess).toLong()
            curVideoTexture?.setPresentationTime(pts)
        }

        val offset = time
        // The video slide runs on a fixed 1600 ms clock. For example, at 800 ms the curve is
        // evaluated at 0.5.
        offsetProcess = videoUpInterpolator.getInterpolation(offset / 1600f)

        // 当主动画结束，视频也结束，统一结束状态变换
        val maxProcess: Float = time - delays[maxDurationIndex]
        // Progress of the longest channel; the stage may end once this reaches 1.2. With
        // durations[1] = 817 that happens at about 980 ms.
        val maxProcessRatio: Float = maxProcess / durations[maxDurationIndex]

        // Compares against the decoder's own duration, not videoDuration, so reversed runs stop
        // counting as playing at the same elapsed time as forward ones.
        if (curVideoStartTime > (curVideoTexture?.duration ?: 0L)) {
            isVideoRending = false
        }
        // Both conditions must hold: the channels are past the threshold and the video is no
        // longer playing.
        if ((maxProcessRatio >= PROCESS_THRESHOLD &&
                !isVideoRending)
        ) {
            // On folded tablets, an animated stage whose longest channel still reports zero
            // progress is not ended this frame; the method returns without drawing.
            if (ScreenUtil.isCouiFoldedTablet(context)) {
                if (processes[maxDurationIndex] == 0.0f && !isAnimInOneFrame) {
                    LogUtils.debug(TAG, "Abnormal ending, can not stop.")
                    return
                }
            }
            // Reports the stage end, stops drawing, and stores realHeight from the previous frame
            // as aodOffset. Both decoders are rewound except after lock-to-desktop.
            stateCallback?.onRenderStop(curStage)
            isRending = false
            // Lock-to-desktop keeps the decoders' positions.
            if (curStage != STAGE_LOCK_TO_DESKTOP) {
                aodToLockVideoTexture?.setPresentationTime(0)
                lockToAodVideoTexture?.setPresentationTime(0)
            }

            LogUtils.debug(TAG, "End stage: ${Arrays.toString(renderParams)}")
            LogUtils.debug(TAG, "End process: ${Arrays.toString(processes)}")
            LogUtils.debug(TAG, "End video process: $curVideoStartTime")
            // 将aodOffset最终高度设置
            aodOffset = realHeight
            return
        }
        // Applies this frame's channel values to the programs before any draw call.
        updateRenderParam()
        // Clears to opaque grey 0.3 behind the layers.
        GLES20.glClearColor(CLEAR_COLOR, CLEAR_COLOR, CLEAR_COLOR, CLEAR_COLOR_ALPHA)
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)

        // Draw Clear Wallpaper Layer
        GLES20.glViewport(0, 0, scrWidth, scrHeight)
        // The wallpaper fills the whole viewport. u_matrix carries offsets (channels 6, 7) and 1 /
        // zoom (channel 1). For example, zoom 1.1 with zero offsets multiplies uv by about 0.909,
        // sampling a 91% region anchored at the UV origin.
        wallpaperProgram?.run {
            GLES20.glUseProgram(program)
            GLES20.glBindTexture(
                wallpaperTexture!!.textureType,
                wallpaperTexture!!.textureId,
            )
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
            // Channel 3 fades the wallpaper toward black rather than toward transparent.
            setUniform1f("u_process", alpha)
            setUniformMatrix()
            // Uniform layout matches the vertex shader: x and y are added to uv, then uv is
            // multiplied by z.
            GLES20.glUniform3f(
                GLES20.glGetUniformLocation(program, "u_matrix"),
                renderParams[6],
                renderParams[7],
                1 / (renderParams[1]),
            )
            renderQuad()
        }
        // The source factor ONE adds the shader output as is while the existing colour is scaled
        // by one minus the source alpha; this applies to the video and depth layers.
        GLES20.glBlendFunc(
            GLES20.GL_ONE,
            GLES20.GL_ONE_MINUS_SRC_ALPHA,
        )

        // Draw Video Layer
        if (curStage != STAGE_LOCK_TO_DESKTOP &&
            curStage != STAGE_BURN_AOD_APPEAR &&
            curStage != STAGE_BURN_AOD_DIS &&
            curStage != STAGE_DESKTOP_TO_LOCK
        ) {
            // Sliding stages blend the offset. For example, aodOffset 300, defaultOffset 150 and
            // offsetProcess 0.4 give 150 + 0.6 * 150 = 240.
            realHeight =
                defaultOffset + ((1 - offsetProcess) * (aodOffset - defaultOffset)).toInt()
        } else {
            // Non-sliding stages pin the video at aodOffset.
            realHeight = aodOffset
        }

        // GL viewport y counts from the bottom, so a top offset becomes scrHeight - (realHeight +
        // videoHeight). For example, 2400 - (300 + 1080) = 1020.
        GLES20.glViewport(
            videoStartX,
            scrHeight - (realHeight + videoHeight),
            videoWidth,
            videoHeight,
        )

        // The video is tinted by shaderColor and faded by channel 2. Its transform was set in
        // updateRenderParam, and its texture is bound to unit 0 before drawing.
        videoProgram?.run {
            program.let { GLES20.glUseProgram(it) }
            setUniformColor(shaderColor)
            setUniform1f("u_alpha", alpha)
            setUniformMatrix()
            // Latches the decoder's current frame into texture unit 0 for this draw.
            curVideoTexture?.updateAndBind(0)
            renderQuad()
        }

        // The depth image is drawn over the video with the wallpaper's transform, so its opaque
        // parts cover the player.
        if (depthOn) {
            GLES20.glViewport(0, 0, scrWidth, scrHeight)
            depthProgram?.run {
                GLES20.glUseProgram(program)
                GLES20.glBindTexture(
                    depthTexture!!.textureType,
                    depthTexture!!.textureId,
                )
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
                setUniform1f("u_alpha", alpha)
                setUniformMatrix()
                GLES20.glUniform3f(
                    GLES20.glGetUniformLocation(program, "u_matrix"),
                    renderParams[6],
                    renderParams[7],
                    1 / (renderParams[1]),
                )
                renderQuad()
            }
        }
        // Restores source-alpha blending for any later drawing.
        GLES20.glBlendFunc(
            GLES20.GL_SRC_ALPHA,
            GLES20.GL_ONE_MINUS_SRC_ALPHA,
        )
        GLES20.glUseProgram(0)
        // A one-frame run draws once and then ends the stage immediately. Only AOD-to-lock spends
        // the follow-up redraw count.
        if (isAnimInOneFrame) {
            // Counts down the redraws seeded in initialRenderParams.
            if (curStage == STAGE_AOD_TO_LOCK) {
                frameCount--
            }
            isRending = false
            isAnimInOneFrame = true

            // Same folded-tablet guard as in the animated path; here it skips only the stop
            // report.
            if (ScreenUtil.isCouiFoldedTablet(context)) {
                if (processes[maxDurationIndex] == 0.0f) {
                    LogUtils.debug(TAG, "Abnormal ending, can not stop.")
                    return
                }
            }
            stateCallback?.onRenderStop(curStage)
            LogUtils.debug(TAG, "End stage: ${Arrays.toString(renderParams)}")
            LogUtils.debug(TAG, "End process: ${Arrays.toString(processes)}")
            // 将aodOffset最终高度设置
            aodOffset = realHeight
            // While redraws remain, another draw is requested.
            if (frameCount > 0) {
                stateCallback?.postDraw(0)
            }
        }
    }

    /**
     * Stores the new size, then recomputes the wallpaper ratio, player geometry and margin. Phones
     * then rebuild the matrix params, while tablets switch between their precomputed portrait and
     * landscape sets.
     */
    override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
        super.onSurfaceChanged(gl, width, height)
        this.scrWidth = width
        this.scrHeight = height
        // The player width is set to the full screen width here, and calcVideoSizePosition below
        // then decides the final width.
        videoWidth = this.scrWidth
        videoHeight = (videoWidth / videoRatio).toInt()
        renderScaleWallpaper()
        calcVideoSizePosition()
        // 横竖屏变换后，此处需要重新设置一下默认高度
        resetDefaultHeight()
        // Adds COMPONENT_HEIGHT to the base componentHeight for resources with a component bar;
        // defaultOffset includes it scaled by density.
        if (resource?.hasComponent == true) {
            componentHeight += COMPONENT_HEIGHT
        }
        // The standard end position: the margin plus the scaled component height.
        defaultOffset = aodTopMarginHeight.toInt() +
            ContextUtils.scaleDimen(context, componentHeight.toFloat(), wallpaperDensity).toInt()

        // Until setAodHeight has supplied a real value, every offset starts at defaultOffset.
        if (systemUiHeight == 0) {
            aodOffset = defaultOffset
            newOffset = defaultOffset
            systemUiHeight = defaultOffset
        }
        LogUtils.debug(
            TAG,
            "onSurfaceChanged aodOffset: $aodOffset, newOffset: $newOffset, " +
                "systemUiHeight $systemUiHeight",
        )
        // Republishes the current style's AOD height with the current density.
        SuperWallpaperUtils.setAodHeight(context, aodWallpaperHeight, wallpaperDensity)

        // 初始化 横竖屏 壁纸参数矩阵
        if (!ScreenUtil.isTablet()) {
            // Phones recompute every matrix param for the new size.
            initWallpaperMatrixParam()
        } else {
            // Tablets only pick between the main and other params they already computed.
            setRenderParamByOrientation(this.scrWidth, this.scrHeight)
        }

        GLES20.glViewport(0, 0, width, height)
    }

    /**
     * Releases decoders first, then GL programs and textures, then bitmaps.
     */
    override fun release() {
        LogUtils.debug(TAG, "GraffitiRender Resource Released!")
        super.release()

        curVideoTexture = null
        aodToLockVideoTexture?.release()
        aodToLockVideoTexture = null
        lockToAodVideoTexture?.release()
        lockToAodVideoTexture = null
        releaseGLResource()
        releaseBitmapResource()
    }

    /**
     * Frees all five resource bitmaps and clears their references, so later code sees null rather
     * than recycled bitmaps.
     */
    override fun releaseBitmapResource() {
        LogUtils.debug(TAG, "release Graffiti Resource bitmaps")
        SuperWallpaperUtils.releaseBitmap(resource?.wallpaperBitmap)
        SuperWallpaperUtils.releaseBitmap(resource?.depthBitmap)
        SuperWallpaperUtils.releaseBitmap(resource?.topTextureBitmap)
        SuperWallpaperUtils.releaseBitmap(resource?.originWallpaper)
        SuperWallpaperUtils.releaseBitmap(resource?.originDepthWallpaper)

        // References are cleared after releasing so getDepthState and loadResources treat them as
        // absent.
        resource?.wallpaperBitmap = null
        resource?.depthBitmap = null
        resource?.topTextureBitmap = null
        resource?.originWallpaper = null
        resource?.originDepthWallpaper = null
    }

    /**
     * Frees the bitmap set this version did not upload and keeps the uploaded set: originWallpaper
     * and originDepthWallpaper are freed for old versions, wallpaperBitmap and depthBitmap for new
     * ones.
     */
    override fun releaseFoldDeviceBitmapResource() {
        LogUtils.debug(TAG, "FoldDevice Graffiti release Resource bitmaps.")
        // Old versions uploaded wallpaperBitmap and depthBitmap, which stay in place.
        if (isOldVersion) {
            SuperWallpaperUtils.releaseBitmap(resource?.originWallpaper)
            SuperWallpaperUtils.releaseBitmap(resource?.originDepthWallpaper)
            resource?.originWallpaper = null
            resource?.originDepthWallpaper = null
        } else {
            SuperWallpaperUtils.releaseBitmap(resource?.wallpaperBitmap)
            SuperWallpaperUtils.releaseBitmap(resource?.depthBitmap)
            resource?.wallpaperBitmap = null
            resource?.depthBitmap = null
        }
    }

    /**
     * Deletes every program and texture and clears the fields. The draw path skips null programs,
     * although it still reads the wallpaper texture with !!.
     */
    override fun releaseGLResource() {
        super.release()

        videoProgram?.delete()
        videoProgram = null
        wallpaperProgram?.delete()
        wallpaperProgram = null
        depthProgram?.delete()
        depthProgram = null
        wallpaperTexture?.delete()
        wallpaperTexture = null
        depthTexture?.delete()
        depthTexture = null
    }

    /** 重置视频解码器 */
    fun resetCodec() {
        // Passes the reset to both decoders; a null decoder is skipped.
        aodToLockVideoTexture?.resetCodec()
        lockToAodVideoTexture?.resetCodec()
    }

    /**
     * Margin = clock bottom position + 10 dp scaled. Tablets in portrait with a component bar add
     * 24 dp, truncated to whole pixels.
     */
    fun resetDefaultHeight() {
        aodTopMarginHeight =
            ScreenUtil.getClockBottomPosition(context) +
                ContextUtils.scaleDimen(
                    context,
                    VIDEO_TOP_MARGIN_ADAPTER,
                    wallpaperDensity,
                )
        // Only portrait tablets (width < height) with a component get the extra offset.
        if (resource?.hasComponent == true && ScreenUtil.isTablet()) {
            if (scrWidth < scrHeight) {
                aodTopMarginHeight += ContextUtils.scaleDimen(
                    context,
                    COMPONENT_HEIGHT_PAD_OFFSET,
                    wallpaperDensity,
                ).toInt().toFloat()
            }
        }

        LogUtils.debug(TAG, "aodTopMarginHeight: $aodTopMarginHeight")
    }

    /**
     * Converts the system UI AOD height into a video offset and routes it to newOffset while
     * deburning or to aodOffset otherwise.
     */
    override fun setAodHeight(
        aodHeight: Int,
        isDeburning: Boolean,
    ) {
        this.isDeburning = isDeburning
        // For example, aodHeight 400 with padding that scales to 60 px gives 340.
        systemUiHeight =
            aodHeight - ContextUtils.scaleDimen(
                context,
                VIDEO_TOP_PADDING,
                wallpaperDensity,
            ).toInt()
        // 当前为残影模式进行召回
        if (isDeburning) {
            // Stored for the next AOD-to-lock or burn-appear stage.
            newOffset = systemUiHeight
        } else {
            // Takes effect immediately as the video start offset.
            aodOffset = systemUiHeight
        }

        LogUtils.debug(TAG, "setAodHeight aodOffset: $aodOffset, newOffset: $newOffset, systemUiHeight $systemUiHeight")
    }

    /**
     * Chooses tablet params and depth visibility by orientation. Zero dimensions fall back to the
     * current screen size.
     */
    override fun setRenderParamByOrientation(
        width: Int,
        height: Int,
    ) {
        // This local mirrors the scrWidth field but does not write it.
        val scrWith: Int = if (width == 0) ScreenUtil.getScreenWidth(context) else width
        val scrHeight: Int = if (height == 0) ScreenUtil.getScreenHeight(context) else height
        // Portrait uses the main params and vertical depth flag; landscape uses the other params
        // and horizontal depth flag.
        if (scrWith < scrHeight) {
            lockMatrixParam = mainLockMatrixParam
            deskMatrixParam = mainDeskMatrixParam
            depthOn = padVerShowDepth
        } else {
            lockMatrixParam = otherLockMatrixParam
            deskMatrixParam = otherDeskMatrixParam
            depthOn = padHorzShowDepth
        }
    }

    /**
     * Stores the resource and loads it at once.
     */
    override fun setSuperWallpaperResource(resource: SuperWallpaperResource) {
        LogUtils.debug(TAG, "setGraffitiResource: $resource")
        // Callers must pass a GraffitiResource; any other type throws ClassCastException here.
        this.resource = resource as GraffitiResource
        loadResources()
    }

    /**
     * Starts or redirects an animation. When not rendering it initialises the stage from scratch.
     * Mid-animation it either reverses from the current values, hands desktop-to-AOD over to
     * AOD-to-lock, or restarts. It then loads interpolators, picks the longest channel and stamps
     * startTime.
     */
    override fun startStage(
        stage: Int,
        oneFrame: Boolean,
    ) {
        LogUtils.debug(TAG, "Set GraffitiRenderer stage $stage")
        // Saved before curStage changes, for the one-frame redraw rule.
        lastState = curStage
        lastFirstFrame = isAnimInOneFrame
        // 重新更新defaultHeight的值
        resetDefaultHeight()
        // Before loading completes, every request is answered with an immediate stop.
        if (!resourceLoaded) {
            LogUtils.error(TAG, "Resources have not been initialized!")
            stateCallback?.onRenderStop(stage)
            return
        }
        // setAodAnimateHeight reads this, so it must be set first.
        isAnimInOneFrame = oneFrame

        // 默认关闭视频加速逻辑
        isVideoAccelerate = false

        // 动态高度适配
        setAodAnimateHeight(stage)
        LogUtils.debug(
            TAG,
            "setAodAnimateHeight aodOffset: $aodOffset, newOffset: $newOffset, " +
                "systemUiHeight $systemUiHeight",
        )

        // A fresh start resets progress so the first frame begins exactly at starts.
        if (!isRending) {
            // 渲染阶段第一次调用
            curStage = stage
            initialRenderParams(stage, oneFrame)
            // Progress is zeroed here because reverse maths in a later call reads it.
            processes.fill(0f) // 首次直接归零
            videoProcess = 0f
        } else {
            // 渲染阶段中间继续调用
            if (isReverseStage(curStage, stage)) {
                // Reverse keeps curStage unchanged, so the previous stage's interpolators, draw
                // rules and stop report remain in force.
                LogUtils.debug(TAG, "Normal -> blocked!")
                // Each channel's new start is its current value and its new end is its old start,
                // and the duration is scaled by the progress made. For example, start 0, end 1,
                // progress 0.4 and duration 750 become start 0.4, end 0 and duration 300.
                for (i in processes.indices) {
                    val preStart = starts[i]
                    starts[i] = starts[i] + processes[i] * (ends[i] - starts[i])
                    ends[i] = preStart
                    durations[i] = durations[i] * processes[i]
                }

                // The new start is the current pts. For example, forward 0 to 1,000,000 at
                // progress 0.3 gives start 300,000; since 0 is not greater than 300,000 the end
                // becomes 0, so the video plays back 300,000 microseconds on the same decoder.
                val preStartTime = videoStartTime
                videoStartTime =
                    preStartTime +
                    ((videoEndTime - preStartTime) * videoProcess)
                        .toLong()
                // This value is overwritten on the next line.
                videoEndTime = preStartTime
                videoEndTime =
                    if (preStartTime > videoStartTime) curVideoTexture?.duration ?: 0L else 0L
                // The absolute span, so progress still divides by a positive length.
                videoDuration = abs(videoEndTime - videoStartTime)
                curVideoTexture?.setPresentationTime(videoStartTime)
                // Past halfway, the rewind uses the eased curve.
                isVideoAccelerate = videoProcess > VIDEO_ACC_THRESHOLD
            } else {
                // 桌面 -> AOD 过程中切换至 AOD -> 锁屏
                if (curStage == STAGE_DESKTOP_TO_AOD &&
                    stage == STAGE_AOD_TO_LOCK &&
                    !oneFrame
                ) {
                    // Handover from desktop-to-AOD to AOD-to-lock freezes the current channel
                    // values as new starts, targets the lock state, and switches to the
                    // lock-to-AOD decoder at a pts derived from the old timing.
                    curStage = stage
                    LogUtils.debug(TAG, "DESKTOP_TO_AOD -> blocked!")
                    for (i in processes.indices) {
                        starts[i] = starts[i] + processes[i] * (ends[i] - starts[i])
                    }
                    // A null lockMatrixParam would throw here; initialRenderParams normally filled
                    // it.
                    val lockParam = lockMatrixParam!!
                    ends =
                        floatArrayOf(
                            1.0f,
                            lockParam.scale,
                            1.0f,
                            1.0f,
                            1.0f,
                            1.0f,
                            lockParam.transX,
                            lockParam.transY,
                        )

                    durations = floatArrayOf(1.0f, 817.0f, 1.0f, 500.0f, 500.0f, 417.0f, 817.0f, 817.0f)

                    springResponse = doubleArrayOf(1.0, 0.6, 0.1, 0.1, 0.2, 0.2, 0.6, 0.6)

                    springBounce = doubleArrayOf(0.0, 0.15, 0.0, 0.0, 0.0, 0.0, 0.15, 0.15)
                    // The video switches decoder, and is then seeked to the new start below.
                    curVideoTexture = lockToAodVideoTexture
                    val preStartTime = videoStartTime
                    videoStartTime =
                        preStartTime +
                        (
                            (videoEndTime - preStartTime) *
                                videoProcess
                            ).toLong()
                    videoEndTime = preStartTime
                    videoEndTime =
                        if (preStartTime > videoStartTime) curVideoTexture?.duration ?: 0L else 0L
                    videoDuration = abs(videoEndTime - videoStartTime)
                    curVideoTexture?.setPresentationTime(videoStartTime)
                    isVideoAccelerate = videoProcess > VIDEO_ACC_THRESHOLD
                } else {
                    // Any other mid-animation switch reinitialises the target stage as animated,
                    // even when oneFrame was requested.
                    curStage = stage
                    LogUtils.debug(TAG, "else -> blocked!")
                    // Passing false makes the restarted stage wait for its video.
                    initialRenderParams(stage, false)
                    processes.fill(0f)
                }
            }
            // For these targets ends are then replaced with the canonical state values, replacing
            // what the branches above set.
            when (stage) {
                STAGE_AOD_TO_LOCK -> {
                    ends =
                        floatArrayOf(
                            1.0f,
                            lockMatrixParam!!.scale,
                            1.0f,
                            1.0f,
                            1.0f,
                            1.0f,
                            lockMatrixParam!!.transX,
                            lockMatrixParam!!.transY,
                        )
                }

                // Both AOD-bound stages end at AOD values with only the video visible.
                STAGE_LOCK_TO_AOD, STAGE_DESKTOP_TO_AOD -> {
                    ends =
                        floatArrayOf(
                            1.0f,
                            aodMatrixParam!!.scale,
                            1.0f,
                            0.0f,
                            0.0f,
                            0.0f,
                            aodMatrixParam!!.transX,
                            aodMatrixParam!!.transY,
                        )
                }
                // Both desktop-bound stages end at desktop values with the video hidden and depth
                // shown.
                STAGE_LOCK_TO_DESKTOP,
                STAGE_AOD_TO_DESKTOP,
                -> {
                    ends =
                        floatArrayOf(
                            1.0f,
                            deskMatrixParam!!.scale,
                            0.0f,
                            1.0f,
                            1.0f,
                            0.0f,
                            deskMatrixParam!!.transX,
                            deskMatrixParam!!.transY,
                        )
                }
                else -> {}
            }
        }

        // Uses curStage, which differs from the requested stage after a reverse.
        loadInterpolator(curStage)
        // Delays are always zero here, so maxDurationIndex reduces to the first largest duration.
        delays.fill(0f)
        // maxByOrNull returns the first maximum. For example, durations 1, 817, 1, 750, 750, 417,
        // 817, 817 give index 1.
        maxDurationIndex =
            durations.withIndex().maxByOrNull { it.value + delays[it.index] }!!
                .index
        // The vertical slide restarts with each call, and time restarts from now.
        offsetProcess = 0f
        isRending = true
        startTime = System.currentTimeMillis()
        // Length reported to the caller. Burn stages add 300 ms so the stop comes after the fade.
        var realDuration = durations[maxDurationIndex]
        // 防烧屏阶段延后结束返回
        if (curStage == STAGE_BURN_AOD_DIS ||
            curStage == STAGE_BURN_AOD_APPEAR
        ) {
            // For example, burn-disappear reports 610 + 300 = 910 ms.
            realDuration += 300f
        }
        // When the longest channel is under 10 ms, for example after a reverse at zero progress,
        // every duration becomes 10 ms so the stage still ends.
        if (realDuration < 10f) {
            durations = floatArrayOf(
                10f,
                10f,
                10f,
                10f,
                10f,
                10f,
                10f,
                10f,
            )
            realDuration = 10f
        }
        // Reports the requested stage, which may differ from curStage after a reverse.
        stateCallback?.onRenderStart(stage, realDuration, isAnimInOneFrame)

        LogUtils.debug(TAG, "Start params: ${Arrays.toString(starts)}")
        LogUtils.debug(TAG, "End params: ${Arrays.toString(ends)}")
    }

    /**
     * Codec thread id of the AOD-to-lock decoder, or null when none exists.
     */
    fun getAodToLockVideoTid(): Int? = aodToLockVideoTexture?.videoCodecTid

    fun getLockToAodVideoTid(): Int? = lockToAodVideoTexture?.videoCodecTid

    /**
     * Stops both decoders; a null decoder is skipped.
     */
    fun stopCodec() {
        aodToLockVideoTexture?.stopCodec()
        lockToAodVideoTexture?.stopCodec()
    }

    /**
     * 桌面、锁屏壁纸参数矩阵
     */
    data class WallpaperMatrixParam(
        var scale: Float,
        var transX: Float,
        var transY: Float,
    )

    /**
     * GLSL ES 3.00 shader sources, quad geometry and tuning constants.
     */
    companion object {
        /**
         * Passes the position through mvpMatrix and flips v; tailRatio is declared but not read by
         * this shader.
         */
        const val TAIL_VERTEX_SHADER: String =
            """#version 300 es
            precision highp float;
            layout (location = 0) in vec3 aPos;
            layout (location = 1) in vec2 aTexCoord;
            out vec2 TexCoord;
            uniform mat4 mvpMatrix;
            uniform float tailRatio;
            
            void main() {
                vec2 uv = vec2(aTexCoord.x, 1.0 - aTexCoord.y);
                TexCoord = uv;
                gl_Position = mvpMatrix * vec4(aPos, 1.0);
            }
        """

        /**
         * Multiplies the sampled colour by iColor / 255 and scales every component by u_alpha,
         * clamped to 0..1.
         */
        const val TAIL_FRAGMENT_SHADER: String =
            """#version 300 es
            precision highp float;
            
            uniform sampler2D frontTexture;
            uniform vec3 iColor;
            uniform float u_alpha;
            in vec2 TexCoord;
            
            out vec4 FragColor;
            
            void main() {
                FragColor = texture(frontTexture, TexCoord);
                float alpha = clamp(u_alpha, 0.0, 1.0);
                
                vec4 multiplyColor = vec4(0.);
                multiplyColor.r = iColor.r * FragColor.r / 255.0;
                multiplyColor.g = iColor.g * FragColor.g / 255.0;
                multiplyColor.b = iColor.b * FragColor.b / 255.0;
                multiplyColor.a = FragColor.a;
                FragColor = multiplyColor * alpha;
            }
        """

        /**
         * Flips v and applies mvpMatrix, which updateRenderParam sets to identity or to the
         * lock-to-desktop scale.
         */
        const val VIDEO_VERTEX: String =
            """#version 300 es
            precision highp float;
            layout (location = 0) in vec3 aPos;
            layout (location = 1) in vec2 aTexCoord;
            out vec2 TexCoord;
            uniform mat4 mvpMatrix;
            void main() {
                TexCoord = vec2(aTexCoord.x, 1.0 - aTexCoord.y);
                vec4 pos = mvpMatrix * vec4(aPos, 1.0);
                gl_Position = pos;
            }
        """

        /**
         * Each frame is side by side: colour is sampled from the left half (u / 2) and the mask
         * from the right half (0.5 + u / 2). Colour is multiplied by iColor / 255, then mode 1
         * adds 1 - red and multiplies by the mask's red, and u_alpha scales the final value.
         */
        const val VIDEO_FRAGMENT: String =
            """#version 300 es
            #extension GL_OES_EGL_image_external_essl3 : require
            precision highp float;
            
            uniform samplerExternalOES oesVideoTexture;
            uniform vec3 iColor;
            uniform float u_alpha;
            uniform bool renderMode;
            in vec2 TexCoord;
            
            out vec4 FragColor;
            
            void main() {
                vec2 uv = TexCoord;
                vec2 color_uv = uv / vec2(2.0, 1.0);
                vec2 alpha_uv = vec2(0.5, 0.0) + uv / vec2(2.0, 1.0);
                vec4 color = texture(oesVideoTexture, color_uv);
                vec4 alpha = texture(oesVideoTexture, alpha_uv);
                vec4 multiplyColor = vec4(0.);
                multiplyColor.r = iColor.r * color.r / 255.0;
                multiplyColor.g = iColor.g * color.g / 255.0;
                multiplyColor.b = iColor.b * color.b / 255.0;
                multiplyColor.a = color.a;
                if (renderMode) {
                    multiplyColor.rgb += vec3(1.0 - color.r);
                    FragColor = vec4(multiplyColor.rgb * alpha.r, alpha.r) * u_alpha;
                } else {
                    FragColor = vec4(multiplyColor.rgb, alpha.r) * u_alpha;
                }
            }
        """

        /**
         * Draws the quad full screen (mvpMatrix unused) and transforms uv: flip v, multiply y by
         * u_ratio.y, add the offset, then multiply by 1 / zoom.
         */
        const val WALLPAPER_VERTEX_SHADER: String =
            """#version 300 es
            precision highp float;
            layout (location = 0) in vec3 aPos;
            layout (location = 1) in vec2 aTexCoord;
            out vec2 TexCoord;
            uniform mat4 mvpMatrix;
            uniform vec2 u_ratio;
            uniform vec3 u_matrix;
            
            void main() {
                vec2 uv = vec2(aTexCoord.x, 1.0 - aTexCoord.y);
                uv.y *= u_ratio.y;
                uv += vec2(u_matrix.x, u_matrix.y);
                uv *= u_matrix.z;
                TexCoord = uv; 
                vec4 pos = vec4(aPos, 1.0);
                gl_Position = pos;
            }
        """

        /**
         * Identical UV transform to the wallpaper shader, so depth pixels sample the same image
         * positions.
         */
        const val TEXTURE_VERTEX_SHADER: String =
            """#version 300 es
            precision highp float;
            layout (location = 0) in vec3 aPos;
            layout (location = 1) in vec2 aTexCoord;
            out vec2 TexCoord;
            uniform mat4 mvpMatrix;
            uniform vec2 u_ratio;
            uniform vec3 u_matrix;
            
            void main() {
                vec2 uv = vec2(aTexCoord.x, 1.0 - aTexCoord.y);
                uv.y *= u_ratio.y;
                uv += vec2(u_matrix.x, u_matrix.y);
                uv *= u_matrix.z;
                TexCoord = uv;
                vec4 pos = vec4(aPos, 1.0);
                gl_Position = pos;
            }
        """

        /**
         * Mixes the sampled colour from black to full by u_process; the sampled alpha is left
         * unchanged.
         */
        const val WALLPAPER_FRAGMENT_SHADER: String =
            """#version 300 es
            precision highp float;
            
            uniform sampler2D wallpaperTexture;
            uniform float u_process;
            in vec2 TexCoord;
            
            out vec4 FragColor;
            
            void main() {
                FragColor = texture(wallpaperTexture, TexCoord);
                float process = clamp(u_process, 0.0, 1.0);
                vec3 color = mix(vec3(0.0, 0.0, 0.0), FragColor.rgb, process);
                FragColor.rgb = color;
            }
        """

        /**
         * Multiplies every component, alpha included, by the clamped u_alpha.
         */
        const val TEXTURE_FRAGMENT_SHADER: String =
            """#version 300 es
            precision highp float;
            
            uniform sampler2D depthTexture;
            uniform float u_alpha;
            in vec2 TexCoord;
            
            out vec4 FragColor;
            
            void main() {
                FragColor = texture(depthTexture, TexCoord);
                float alpha = clamp(u_alpha, 0.0, 1.0);
                FragColor *= alpha;
            }
        """

        /** 壁纸置顶顶点数组 */
        val VERTICES: FloatArray =
            floatArrayOf(
                -1.0f,
                -1.0f,
                0.0f,
                0.0f,
                0.0f,
                1.0f,
                -1.0f,
                0.0f,
                1.0f,
                0.0f,
                1.0f,
                1.0f,
                0.0f,
                1.0f,
                1.0f,
                -1.0f,
                1.0f,
                0.0f,
                0.0f,
                1.0f,
            )

        /** 壁纸置顶顶点顺序数组 */
        val INDICES: IntArray =
            intArrayOf(
                0,
                1,
                2,
                0,
                2,
                3,
            )

        /** 小播放器上移动画弹簧参数 */
        const val VIDEO_UP_VEL_UNIT: Float = 6666f
        /**
         * These velocity, bounce and response values are passed to the CubicBezier that drives
         * offsetProcess.
         */
        const val VIDEO_UP_VEL: Double = 0.0
        const val VIDEO_UP_BOUNCE: Double = 0.2
        const val VIDEO_UP_RESPONSE: Double = 0.5
        /**
         * The stage ends when the longest channel reaches 1.2 times its duration, giving
         * interpolators room to settle.
         */
        const val PROCESS_THRESHOLD = 1.2f
        /**
         * Control points for videoInterpolator, the eased curve used after a reverse switch.
         */
        const val VIDEO_BEZIER0 = 0.0f
        const val VIDEO_BEZIER1 = 0.7f
        const val VIDEO_BEZIER2 = 0.8f
        const val VIDEO_BEZIER3 = 1.2f
        /**
         * Grey clear colour and opaque alpha.
         */
        const val CLEAR_COLOR = 0.3f
        const val CLEAR_COLOR_ALPHA = 1f
        const val TAG = "GraffitiRenderer"

        /** 由毫秒转换为微秒的时间系数 */
        const val VIDEO_TIME_FACTOR = 1000L

        /** 主渲染参数个数 */
        const val RENDER_PARAMS = 8
        /**
         * Halves the video frame width because only its left half is colour.
         */
        const val VIDEO_WIDTH_FACTOR = 0.5f
        /**
         * Reverse switches past this video progress use the eased curve.
         */
        const val VIDEO_ACC_THRESHOLD = 0.5
        /**
         * dp subtracted from the system UI AOD height to get systemUiHeight.
         */
        const val VIDEO_TOP_PADDING = 20f
        const val VIDEO_TOP_MARGIN_ADAPTER = 10f
        /**
         * Initial video top margin, before resetDefaultHeight computes one from the clock
         * position.
         */
        const val VIDEO_TOP_MARGIN = 190f
        const val WALLPAPER_SCALE = 1.1f
        /**
         * dp added to the AOD height on folded, non-large-screen devices.
         */
        const val GRAFFITI_AOD_WALLPAPER_FOLD_OFFSET = 30f
        /** AOD壁纸的默认高度 */
        const val CUTE_AOD_HEIGHT = 138f

        /**
         * Per-style AOD heights, chosen in setConfigByGraffitiType.
         */
        const val FAST_AOD_HEIGHT = 180f

        const val KEEP_AOD_HEIGHT = 118f

        const val BRILLIANT_AOD_HEIGHT = 98f

        const val GAME_ON_AOD_HEIGHT = 114f
        /**
         * Number of redraw requests after a one-frame AOD-to-lock.
         */
        const val FRAME_COUNT = 3

        /**
         * dp added for a component bar, both to the video margin and to componentHeight.
         */
        const val COMPONENT_HEIGHT = 76
        /**
         * dp added to the margin on portrait tablets with a component bar.
         */
        const val COMPONENT_HEIGHT_PAD_OFFSET = 24f
        /**
         * The player width on tablets and folded devices is these two multiplied, then scaled by
         * density.
         */
        const val GRAFFITI_FOLD_PAD_WIDTH = 360f // 小预览区宽度
        const val GRAFFITI_FOLD_PAD_SCALE_FACTOR = 1.2f // 小预览区宽度缩放倍率
    }
}
