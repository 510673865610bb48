/*
 * Renders a patterned-glass and blur effect over wallpaper bitmaps with OpenGL, and moves it
 * between lock screen, desktop and always-on-display looks. setPatternGlassResource validates a
 * PatternGlassResource, works out which side has glass or blur, decodes both wallpaper matrices
 * and hands the pattern, bitmap and layout size to GlassEmbossedEffect. After that,
 * setAnimationParams, renderDeskTopFrame and renderKeyGuardFrame write progress, scale and matrix
 * fields. onDrawFrame reads those fields on the GL thread and calls either doAlphaTransform or
 * renderPatternEffect. The effect object exists only after onSurfaceCreated, and each call into it
 * is skipped while it is null, so parameters pushed before then are dropped.
 */
package com.heytap.colorfulengine.wallpaper.rendertype.superwallpaper

import android.graphics.Bitmap
import android.graphics.Matrix
import android.opengl.GLSurfaceView
import android.os.Process
import android.provider.Settings
import android.util.Log
import com.heytap.colorfulengine.wallpaper.CwpManager
import com.heytap.colorfulengine.wallpaper.services.BaseSuperWallpaperService
import com.oplus.uiphy.effect.patternglass.PatternArgs
import com.oplus.uiphy.effect.patternglass.PatternType
import com.oplus.uiphy.effect.patternglass.render.GlassEmbossedEffect
import app.common.ContextUtils
import app.common.LogUtils
import app.common.MatrixUtil
import app.common.ScreenUtil
import app.common.UIFirstUtil
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

/**
 * The surface view supplies the Context for every ScreenUtil, Settings and density lookup, and its
 * mAnimationPause flag gates drawing; every animation field below is written by the setters and
 * read only in onDrawFrame.
 */
class GlassRenderer(private val surfaceView: GlassGLSurfaceView) : GLSurfaceView.Renderer {
    /**
     * Lock and desk matrices are filled in place by decodeWallpaperMatrix through setValues, so
     * code that holds a reference to one of them sees the new values after a resource change.
     */
    private var mLockWallpaperMatrix = Matrix() //锁屏背景壁纸
    private var mDeskWallpaperMatrix = Matrix() //桌面背景壁纸
    /**
     * Either aliases the lock or desk matrix, or holds a new interpolated Matrix built during a
     * keyguard-to-desk animation.
     */
    private var mCurrentBackgroundMatrix = Matrix() //背景图的壁纸矩阵

    /**
     * Taken from the desk preview bitmap and swapped on landscape tablets; fed to
     * MatrixUtil.buildScaleMatrix and GlassEmbossedEffect.setOriginSurfaceSize.
     */
    private var mOriginSurfaceWidth = 0 //桌面宽
    private var mOriginSurfaceHeight = 0 //桌面高

    //render type
    private var isDeskFollowLock = false //主屏壁纸时同一张壁纸，桌面模糊跟锁屏一致
    /**
     * The four glass and blur flags are derived only in updatePatternGlassStatus, and every
     * transition branch below reads them.
     */
    private var isKeyGuardHasGlass = false //锁屏壁纸是否支持玻璃
    private var isKeyGuardHasBlur = false //锁屏壁纸是否支持blur
    private var isDeskTopHasGlass = false //桌面壁纸是否支持玻璃
    private var isDeskTopHasBlur = false //桌面壁纸是否支持blur
    /**
     * When true, onDrawFrame draws only the alpha transform and ignores the glass, blur and matrix
     * fields.
     */
    var isAlphaEffect = false //是否渲染Alpha特效
    /**
     * Result of checkIsNeedPrepareAlphaEffect; it decides whether the keyguard-to-desk transition
     * uses the alpha path or the glass and blur interpolation.
     */
    private var isNeedPrepareAlphaEffect = false //锁屏切桌面是否需要准备Alpha特效
    /**
     * Set only after a resource passes checkResource and is never cleared, so a later failed
     * resource leaves the previous prepared state in place.
     */
    private var isResourcePrepared = false //resource准备完成

    //动画参数
    private var mGlassProgress = 0f //锁屏->桌面 动画
    private var mBlurProgress = 0f //解锁 从皇沙到桌面
    private var mAlphaProgress = 0f // 灭屏时切换到桌面透明度动画
    private var mGlassScale = 1f // 玻璃缩放参数
    private var mAlphaScale = 1f // Alpha特效过渡动画的Scale
    private var mBackGroundScale = 1f // 背景图缩放参数

    private var mPatternType: PatternType = PatternType.SparseStripes // 当前渲染的PatternType
    /**
     * Cleared in checkResource, then filled with the pattern args (if any) by
     * updatePatternGlassStatus, followed by the layout size from prepareGLResources, in that
     * order.
     */
    private var mPatternParams: MutableList<PatternArgs> = ArrayList() // 当前渲染的PatternArgs
    private var mResource = PatternGlassResource() //资源
    private var mGlassEmbossedEffect: GlassEmbossedEffect? = null //玻璃渲染器

    private var callback: RendererCallback? = null

    //系统开关
    private var keyguardScale = false
    /**
     * Overwritten in setOriginSurfaceSize and used there only for logging.
     */
    private var mDefaultDensityDpi = DEFAULT_DENSITY_DPI

    //分屏状态
    private var mCurrentScreenType = ScreenType.MAIN

    enum class ScreenType {
        MAIN, SUB
    }

    val deskTopWallpaperMatrix: Matrix
        get() = mDeskWallpaperMatrix

    val lockWallpaperMatrix: Matrix
        get() = mLockWallpaperMatrix

    val isSupportAlphaEffect: Boolean
        get() = isNeedPrepareAlphaEffect

    /**
     * Runs on the GL thread, so the thread name and the UIFirstUtil reports apply to that thread.
     * The effect is created once and reused if the surface is created again, and the callback
     * learns that GL calls can now be made.
     */
    override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
        LogUtils.debug("PatternGlass:GLRenderer", "GlassRender onSurfaceCreated")
        Thread.currentThread().name = "GLPhoto"
        UIFirstUtil.reportKeyThread2(Process.myTid(), "GLPhoto", 5012)
        UIFirstUtil.setLiveUxState(Process.myPid(), Process.myTid(), 5012)
        if (mGlassEmbossedEffect == null) {
            mGlassEmbossedEffect = GlassEmbossedEffect(surfaceView.context)
        } else {
            Log.d("PatternGlass:GLRenderer", "glassEmbossed effect is exist")
        }
        if (callback != null) callback!!.onGLContextPrepared()
    }

    /**
     * Forwards the new size to the effect. Once a resource is prepared, it also recomputes the
     * layout size and the alpha bitmap, and redraws the resting frame for the last tracked state.
     */
    override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
        LogUtils.debug("PatternGlass:GLRenderer", "GlassRender onSurfaceChange:($width, $height)")
        if (mGlassEmbossedEffect != null) mGlassEmbossedEffect!!.onSurfaceChange(width, height)
        // The layout size and the alpha crop depend on orientation, fold and screen size, which
        // can differ after a surface change.
        if (isResourcePrepared) {
            //surface尺寸变更时，重新设置参数
            val layoutSize = currentLayoutSize
            LogUtils.debug("PatternGlass:GLRenderer", "update layoutSize:$layoutSize")
            // 设置布局大小
            if (mGlassEmbossedEffect != null) mGlassEmbossedEffect!!.setCurrentLayoutSize(
                layoutSize
            )
            //重新准备transformBitmap
            if (isNeedPrepareAlphaEffect) prepareAlphaEffect()
            // Per the log messages, state 1 is the desktop and 2 the keyguard; any other value
            // leaves the current animation fields untouched.
            when (BaseSuperWallpaperService.StateTracker.lastState) {
                1 -> {
                    LogUtils.debug("PatternGlass:GLRenderer", "Surface change to desktop state")
                    renderDeskTopFrame()
                }
                2 -> {
                    LogUtils.debug("PatternGlass:GLRenderer", "Surface change to keyguard state")
                    renderKeyGuardFrame()
                }
                else -> {}
            }
        }
        // Run even when no resource is prepared, but isDisplayChange itself ignores changes until
        // one is.
        isDisplayChange()
        // Clears the pause set elsewhere on the view, so frames resume only after the surface size
        // is known.
        surfaceView.mAnimationPause = false
    }

    /**
     * Draws nothing while paused; otherwise exactly one of the two effect paths runs, selected by
     * isAlphaEffect.
     */
    override fun onDrawFrame(gl: GL10?) {
        if (surfaceView.mAnimationPause) {
            LogUtils.error("PatternGlass:GLRenderer", "animation is paused")
            return
        }
        if (isAlphaEffect) {
            mGlassEmbossedEffect?.doAlphaTransform(mAlphaProgress, mAlphaScale)
        } else {
            mGlassEmbossedEffect?.renderPatternEffect(
                mGlassProgress,
                mBlurProgress,
                mGlassScale,
                mBackGroundScale,
                mCurrentBackgroundMatrix
            )
        }
    }

    /**
     * Routes one animation tick to the fields for its type. For KEYGUARD_BG_SHOW with
     * keyguardScale on, progress 0.5 gives a background scale of 1 + 0.5 × 0.1 = 1.05; with it
     * off, the scale stays 1.
     */
    fun setAnimationParams(progress: Float, type: GlassGLSurfaceView.AnimationType) {
        when (type) {
            GlassGLSurfaceView.AnimationType.DESK_ALPHA_SHOW -> mAlphaProgress = progress
            GlassGLSurfaceView.AnimationType.AOD_TO_KEYGUARD -> {
                setAodToKeyGuardParams(progress)
            }
            GlassGLSurfaceView.AnimationType.KEYGUARD_TO_AOD -> {
                setKeyGuardToAodParams(progress)
            }
            GlassGLSurfaceView.AnimationType.KEYGUARD_BG_SHOW -> {
                mBackGroundScale = if (keyguardScale) {
                    1 + progress * 0.1f
                } else {
                    1f
                }
            }
            GlassGLSurfaceView.AnimationType.KEYGUARD_TO_DESK -> {
                setKeyGuardToDeskParams(progress)
            }
            else -> LogUtils.error("PatternGlass:GLRenderer", "no such animation")
        }
    }

    /**
     * With the alpha effect needed, only mAlphaScale (1.1 at progress 0, down to 1.0 at 1) and
     * isAlphaEffect change, and mAlphaProgress keeps whatever DESK_ALPHA_SHOW last set. Otherwise
     * the lock effect fades out or the desk effect fades in, and the glass scale, background scale
     * and wallpaper matrix are interpolated.
     */
    private fun setKeyGuardToDeskParams(progress: Float) {
        if (isNeedPrepareAlphaEffect) { // 锁屏转桌面需要Alpha特效
            // Scale范围为1.0~1.1
            mAlphaScale = 1.1f - progress * 0.1f
            isAlphaEffect = true
        } else {
            //桌面跟锁屏使用同一壁纸
            if (isDeskFollowLock) {
                mGlassProgress = if (isKeyGuardHasGlass) 1f else 0f
                mBlurProgress = if (isKeyGuardHasBlur) 1f else 0f
            } else {
                // Lock glass fades out, with blur tied to it: progress 0.25 gives glass 0.75 and,
                // if the lock has blur, blur 0.75. The branches are checked in order, so the desk
                // effect only fades in when the lock has neither glass nor blur.
                if (isKeyGuardHasGlass) { //锁屏有皇沙
                    mGlassProgress = 1 - progress
                    mBlurProgress = if (isKeyGuardHasBlur) mGlassProgress else 0f
                } else if (isKeyGuardHasBlur) { //锁屏是blur
                    mGlassProgress = 0f
                    mBlurProgress = 1 - progress
                } else if (isDeskTopHasGlass) {
                    mGlassProgress = progress
                    mBlurProgress = if (isDeskTopHasBlur) mGlassProgress else 0f
                } else {
                    mGlassProgress = 0f
                    mBlurProgress = if (isDeskTopHasBlur) progress else 0f
                }
            }

            //锁屏有皇沙，桌面过渡，放大缩小过渡
            mGlassScale = if (isKeyGuardHasGlass) {
                // 根据不同PatternType，设置不同的Scale范围
                if (mResource.lockPatternType == PatternType.WaterRipples || mResource.lockPatternType == PatternType.SpiralGrain) {
                    1.1f - progress * 0.1f
                } else {
                    1 - progress * 0.1f
                }
            } else {
                if (isDeskTopHasGlass) {
                    // 根据不同PatternType，设置不同的Scale范围
                    if (mResource.deskPatternType == PatternType.WaterRipples || mResource.deskPatternType == PatternType.SpiralGrain) {
                        1.1f - progress * 0.1f
                    } else {
                        1 - progress * 0.1f
                    }
                } else {
                    1f
                }
            }

            //保持0.1放大效果
            mBackGroundScale = if (keyguardScale) {
                1.1f - 0.1f * progress
            } else {
                1f
            }

            //壁纸矩阵变化
            val finalMatrix = Matrix()
            val startMatrix = FloatArray(9)
            val endMatrix = FloatArray(9)
            mLockWallpaperMatrix.getValues(startMatrix)
            mDeskWallpaperMatrix.getValues(endMatrix)
            val deltaMatrix = FloatArray(9)
            for (i in startMatrix.indices) {
                deltaMatrix[i] = progress * (endMatrix[i] - startMatrix[i]) + startMatrix[i]
            }
            finalMatrix.setValues(deltaMatrix)
            mCurrentBackgroundMatrix = finalMatrix
        }
    }

    /**
     * Glass and blur progress follow progress directly from 0 to the keyguard values. The glass
     * scale goes from 0.9 to 1.1 for WaterRipples and SpiralGrain, or from 0.7 to 1.0 for other
     * types, which matches renderKeyGuardFrame at progress 1. The background scale is left as it
     * was.
     */
    private fun setKeyGuardToAodParams(progress: Float) {
        // 锁屏有皇沙效果
        if (isKeyGuardHasGlass) {
            mGlassProgress = progress
            mBlurProgress = if (isKeyGuardHasBlur) mGlassProgress else 0f
        } else {
            // 灭屏没有皇沙 or blur效果
            if (isKeyGuardHasBlur) {
                mGlassProgress = 0f
                mBlurProgress = progress
            } else {
                mGlassProgress = 0f
                mBlurProgress = 0f
            }
        }

        // 根据不同PatternType，设置不同的Scale范围
        mGlassScale =
            if (mResource.lockPatternType == PatternType.WaterRipples || mResource.lockPatternType == PatternType.SpiralGrain) {
                0.9f + progress * 0.2f
            } else {
                0.7f + progress * 0.3f
            }
        // Assigns the lock matrix by reference, so onDrawFrame draws with the live lock matrix.
        mCurrentBackgroundMatrix = mLockWallpaperMatrix
    }

    /**
     * Computes exactly the same values as setKeyGuardToAodParams; the two animation types share
     * one curve, and the caller's progress sets the direction.
     */
    private fun setAodToKeyGuardParams(progress: Float) {
        // 灭屏有皇沙效果
        if (isKeyGuardHasGlass) {
            mGlassProgress = progress
            mBlurProgress = if (isKeyGuardHasBlur) mGlassProgress else 0f
        } else {
            // 灭屏没有皇沙 or blur效果
            if (isKeyGuardHasBlur) {
                mGlassProgress = 0f
                mBlurProgress = progress
            } else {
                mGlassProgress = 0f
                mBlurProgress = 0f
            }
        }

        // 根据不同PatternType，设置不同的Scale范围
        mGlassScale =
            if (mResource.lockPatternType == PatternType.WaterRipples || mResource.lockPatternType == PatternType.SpiralGrain) {
                0.9f + progress * 0.2f
            } else {
                0.7f + progress * 0.3f
            }
        mCurrentBackgroundMatrix = mLockWallpaperMatrix
    }

    /**
     * The order is required: checkResource swaps in the new resource and computes
     * isDeskFollowLock. updatePatternGlassStatus sets the flags that decodeWallpaperMatrix and
     * prepareGLResources read. setOriginSurfaceSize must run before decoding because
     * buildScaleMatrix uses that size.
     */
    fun setPatternGlassResource(resource: PatternGlassResource) {
        if (checkResource(resource) && null != surfaceView) {
            updatePatternGlassStatus()
            setOriginSurfaceSize()
            decodeWallpaperMatrix()
            prepareGLResources()
            isResourcePrepared = true
        } else {
            LogUtils.error("PatternGlass:GLRenderer", "check resource failed")
        }
        // Read on every call, including after a failed check; a missing setting defaults to 0, and
        // only the value 1 enables the keyguard background zoom.
        val scaleKey = Settings.Secure.getInt(
            surfaceView.context.contentResolver,
            WALLPAPER_SCALE_STATE,
            0
        )
        keyguardScale = scaleKey == 1
        Log.e(
            "PatternGlass:GLRenderer",
            "open Scale: $scaleKey, keyguardScale $keyguardScale"
        )
    }

    /**
     * Reports the first missing field, in the order listed. On success it also has side effects:
     * it releases the old resource (keeping its bitmaps on folded tablets), adopts the new one,
     * clears the params list and recomputes isDeskFollowLock, which must come after the swap
     * because it reads mResource.
     */
    private fun checkResource(resource: PatternGlassResource): Boolean {
        var checkFailed: String? = null
        if (resource.keyGuardWallpaper == null) {
            checkFailed = "keyGuardWallpaper is empty"
        } else if (resource.deskPreviewImage == null) {
            checkFailed = "desk Preview Image is empty"
        } else if (resource.lockWallpaperMatrix == null) {
            checkFailed = "lockWallpaper matrix is empty"
        } else if (resource.desktopWallpaperMatrix == null) {
            checkFailed = "deskWallpaper matrix is empty"
        } else if (resource.lockPatternType == null) {
            checkFailed = "lock patternType is null"
        } else if (resource.deskPatternType == null) {
            checkFailed = "desk patternType is null"
        }
        if (checkFailed == null) {
            val isFoldedTablet = ScreenUtil.isCouiFoldedTablet(surfaceView.context)
            if (isFoldedTablet) {
                mResource.releaseExceptBitmap()
            } else {
                mResource.release()
            }
            mResource = resource
            mPatternParams.clear()
            LogUtils.debug("PatternGlass:GLRenderer", "patternGlass resource is prepared success")
            isDeskFollowLock = isDeskFollowLock()
            LogUtils.debug("PatternGlass:GLRenderer", "desk follow keyguard is: $isDeskFollowLock")
            return true
        }
        LogUtils.error("PatternGlass:GLRenderer", checkFailed)
        return false
    }

    /**
     * 桌面与锁屏使用同一壁纸且PatternType和模糊半径一致时，桌面跟随锁屏
     */
    private fun isDeskFollowLock(): Boolean {
        if (mResource.useSameWallpaper && mResource.lockPatternType == mResource.deskPatternType) {
            // Both args null counts as matching; exactly one null does not; when both are present,
            // only the radius is compared.
            if (mResource.lockPatternArgs != null || mResource.deskPatternArgs != null) {
                if (mResource.lockPatternArgs == null || mResource.deskPatternArgs == null) {
                    return false
                }
                if (mResource.lockPatternArgs!!.radius != mResource.deskPatternArgs!!.radius) {
                    return false
                }
            }
            return true
        }
        return false
    }

    /**
     * Pushes the lock wallpaper with the current pattern type and params to the effect, and skips
     * that step silently if the bitmap is recycled. The callback's onSurfaceViewCreated still
     * fires either way.
     */
    private fun prepareGLResources() {
        //设置布局大小
        val layoutSize = currentLayoutSize
        mPatternParams.add(layoutSize)
        LogUtils.debug("PatternGlass:GLRenderer", "set layoutSize:$layoutSize")
        val keyGuardWallpaper = mResource.keyGuardWallpaper
        if (keyGuardWallpaper != null) {
            if (!keyGuardWallpaper.isRecycled) {
                if (mGlassEmbossedEffect != null) {
                    mGlassEmbossedEffect!!.setPatternEffectParams(
                        mPatternType,
                        keyGuardWallpaper,
                        mPatternParams
                    )
                }
            }
        } else {
            LogUtils.error("PatternGlass:GLRenderer", "keyGuard bitmap is empty")
        }
        //如果需要绘制Alpha特效，则准备bitmap
        if (isNeedPrepareAlphaEffect) {
            prepareAlphaEffect()
        }
        if (callback != null) {
            callback!!.onSurfaceViewCreated()
        }
    }

    /**
     * Frees the resource bitmaps on the caller's side; GL objects are freed separately through
     * releaseGLResources.
     */
    fun release() {
        if (ScreenUtil.isCouiFoldedTablet(surfaceView.context)) {
            CwpManager.getInstance().releasePatternGlassBitmaps()
        }
        mResource.release()
        LogUtils.debug("PatternGlass:GLRenderer", "release UI resources")
    }

    fun releaseGLResources() {
        if (mGlassEmbossedEffect != null) {
            mGlassEmbossedEffect!!.release()
        }
        LogUtils.debug("PatternGlass:GLRenderer", "release GL resources")
    }

    /**
     * Resting desktop frame. On the alpha path, the glass and blur progress keep their previous
     * values. The glass scale of 1.0 or 0.9 equals the keyguard-to-desk curve at progress 1, and
     * the matrix aliases the desk matrix.
     */
    fun renderDeskTopFrame() {
        //动画参数
        if (isNeedPrepareAlphaEffect) { // 灭屏需要Alpha特效
            mAlphaProgress = 1.0f
            mAlphaScale = 1.0f
            isAlphaEffect = true
            LogUtils.debug("PatternGlass:GLRenderer", "alpha frame switch")
        } else {
            isAlphaEffect = false
            if (isDeskTopHasGlass) {
                mGlassProgress = 1f
                mBlurProgress = if (isDeskTopHasBlur) mGlassProgress else 0f
            } else {
                mGlassProgress = 0f
                mBlurProgress = if (isDeskTopHasBlur) 1f else 0f
            }
        }
        //根据不同的PatternType 设置默认的动画参数
        mGlassScale =
            if (mResource.deskPatternType == PatternType.WaterRipples || mResource.deskPatternType == PatternType.SpiralGrain) {
                1.0f
            } else {
                0.9f
            }
        mBackGroundScale = 1.0f
        mCurrentBackgroundMatrix = mDeskWallpaperMatrix
    }

    /**
     * Resting keyguard frame; the glass scale of 1.1 or 1.0 and the background scale of 1.1 with
     * zoom on equal the keyguard-to-desk curve at progress 0, so that animation starts without a
     * jump.
     */
    fun renderKeyGuardFrame() {
        //锁屏默认参数
        mGlassScale =
            if (mResource.lockPatternType != PatternType.WaterRipples && mResource.lockPatternType != PatternType.SpiralGrain) 1f else 1.1f
        mBackGroundScale = if (keyguardScale) 1.1f else 1f
        mGlassProgress = if (isKeyGuardHasGlass) 1f else 0f
        mBlurProgress = if (isKeyGuardHasBlur) 1f else 0f
        mCurrentBackgroundMatrix = mLockWallpaperMatrix
        isAlphaEffect = false
    }

    /**
     * 当前surface区域是否缩小
     */
    private fun isDisplayChange() {
        val screenType: ScreenType =
            if (ScreenUtil.isCompactWindowMode(surfaceView.context)) {
                ScreenType.SUB
            } else {
                ScreenType.MAIN
            }
        // Before a resource is prepared, the stored type is not updated here;
        // updatePatternGlassStatus sets it instead. On folded tablets the type is recorded but the
        // callback is not notified.
        if (screenType != mCurrentScreenType && isResourcePrepared) {
            LogUtils.debug(
                "PatternGlass:GLRenderer",
                "screen change " + mCurrentScreenType + " --> " + screenType
            )
            if (!ScreenUtil.isCouiFoldedTablet(surfaceView.context)) {
                if (callback != null) {
                    callback!!.notifySurfaceChanged()
                }
            }
            mCurrentScreenType = screenType
        }
    }

    /**
     * 根据设备类型和方向获取当前布局大小
     */
    private val currentLayoutSize: PatternArgs.LayoutSize
        get() {
            val layoutSize: PatternArgs.LayoutSize
            // Fixed sizes: tablets get 1200×780 in landscape and 780×1200 otherwise, folded phones
            // get 780×780, and all other devices get 360×800.
            layoutSize = if (ScreenUtil.isTablet()) {
                if (surfaceView != null && ScreenUtil.getOrientation(surfaceView.context) == ORIENTATION_LANDSCAPE) {
                    PatternArgs.LayoutSize(1200, 780)
                } else {
                    PatternArgs.LayoutSize(780, 1200)
                }
            } else {
                if (surfaceView != null && ScreenUtil.isFolded(surfaceView.context)) {
                    PatternArgs.LayoutSize(780, 780)
                } else {
                    PatternArgs.LayoutSize(360, 800)
                }
            }
            return layoutSize
        }

    /**
     * Callbacks fire only when this is set, so onGLContextPrepared or onSurfaceViewCreated events
     * raised before this call are lost.
     */
    fun setCallback(callback: RendererCallback) {
        this.callback = callback
    }

    /**
     * 预设alpha特效参数
     */
    private fun prepareAlphaEffect() {
        // Types other than WaterRipples and SpiralGrain start the alpha effect at 2.0 / 2.2 ≈
        // 0.909. The glass and blur start values come from the lock flags, and the lock matrix is
        // used.
        var tmpScale = 1f
        // 根据不同PatternType，设置不同的tmpScale
        if (mResource.lockPatternType !== PatternType.WaterRipples && mResource.lockPatternType !== PatternType.SpiralGrain) {
            tmpScale = 2.0f / 2.2f
        }
        val deskImage = mResource.deskPreviewImage
        if (deskImage != null) {
            if (!deskImage.isRecycled) {
                val alphaImage = cropPreviewBitmap(deskImage)
                if (null != mGlassEmbossedEffect) {
                    mGlassEmbossedEffect!!.prepareAlphaEffect(
                        if (isKeyGuardHasGlass) 1.0f else 0.0f,
                        if (isKeyGuardHasBlur) 1.0f else 0.0f,
                        tmpScale,
                        1.0f,
                        mLockWallpaperMatrix,
                        alphaImage
                    )
                }
                // Bitmap.createBitmap can return the source itself when the crop covers all of it,
                // so the identity check keeps the resource's own preview bitmap from being
                // recycled.
                if (alphaImage !== deskImage) alphaImage.recycle()
            }
        } else {
            LogUtils.error("PatternGlass:GLRenderer", "deskTop preview bitmap is empty")
        }
    }

    /**
     * 根据当前屏幕显示尺寸剪裁Alpha特效Bitmap
     */
    private fun cropPreviewBitmap(source: Bitmap): Bitmap {
        val bitmapWidth = source.width
        val bitmapHeight = source.height
        val screenWidth = ScreenUtil.getScreenWidth(surfaceView.context)
        // A non-positive screen size falls back to the bitmap's own size, which gives a full-size
        // crop.
        var surfaceWidth =
            if (screenWidth > 0) screenWidth else bitmapWidth
        val screenHeight = ScreenUtil.getScreenHeight(surfaceView.context)
        var surfaceHeight =
            if (screenHeight > 0) screenHeight else bitmapHeight
        if (!ScreenUtil.isCouiFoldedTablet(surfaceView.context) && !ScreenUtil.isTablet()) {
            // 使用适配后的显示区域尺寸
            val (adaptWidth, adaptHeight) = ScreenUtil.getOrderedSize(
                surfaceWidth, surfaceHeight
            )
            surfaceWidth = adaptWidth
            surfaceHeight = adaptHeight
        }
        val scale = (surfaceHeight * bitmapWidth).toFloat() / surfaceWidth
        LogUtils.debug(
            "PatternGlass:GLRenderer",
            "cropBitmap display(" + surfaceWidth + ", " + surfaceHeight + ")  bitmap(" + bitmapWidth + ", " + bitmapHeight + ")"
        )
        return if (scale < bitmapHeight) {
            val cropHeight = scale.toInt()
            Bitmap.createBitmap(
                source,
                0,
                (bitmapHeight - cropHeight) / 2,
                bitmapWidth,
                cropHeight
            )
        } else {
            val cropWidth = ((surfaceWidth * bitmapHeight).toFloat() / surfaceHeight).toInt()
            Bitmap.createBitmap(
                source,
                (bitmapWidth - cropWidth) / 2,
                0,
                cropWidth,
                bitmapHeight
            )
        }
    }

    /**
     * 更新玻璃效果渲染时的相关状态
     */
    private fun updatePatternGlassStatus() {
        // Cases are tried in priority order. A non-Customized lock type drives the pattern. A
        // Customized lock with args means lock blur only. Failing both, a non-Customized desk type
        // drives the pattern, then a Customized desk with args means desk blur only, and otherwise
        // there is no effect at all. In the two blur-only cases SparseStripes is passed as the
        // pattern type.
        if (mResource.lockPatternType !== PatternType.Customized) {
            mPatternType = mResource.lockPatternType!!
            mResource.lockPatternArgs?.let { mPatternParams.add(it) }
            isKeyGuardHasGlass = true
            isKeyGuardHasBlur = if (mResource.lockPatternArgs != null) true else hasDefaultBlurArgs(
                mResource.lockPatternType!!
            )
            isDeskTopHasGlass = mResource.deskPatternType !== PatternType.Customized
            // Desk blur is on when desk args exist, even for a Customized desk type; without args
            // it needs desk glass plus a type with default blur.
            isDeskTopHasBlur = if (mResource.deskPatternArgs != null) true else isDeskTopHasGlass && hasDefaultBlurArgs(
                mResource.deskPatternType!!
            )
        } else if (mResource.lockPatternType === PatternType.Customized && mResource.lockPatternArgs != null) {
            mPatternType = PatternType.SparseStripes
            mResource.lockPatternArgs?.let { mPatternParams.add(it) }
            isKeyGuardHasGlass = false
            isKeyGuardHasBlur = true
            isDeskTopHasGlass = mResource.deskPatternType !== PatternType.Customized
            isDeskTopHasBlur = if (mResource.deskPatternArgs != null) true else isDeskTopHasGlass && hasDefaultBlurArgs(
                mResource.deskPatternType!!
            )
        } else if (mResource.deskPatternType !== PatternType.Customized) {
            mPatternType = mResource.deskPatternType!!
            mResource.deskPatternArgs?.let { mPatternParams.add(it) }
            isKeyGuardHasGlass = false
            isKeyGuardHasBlur = false
            isDeskTopHasGlass = true
            isDeskTopHasBlur = if (mResource.deskPatternArgs != null) true else hasDefaultBlurArgs(
                mResource.deskPatternType!!
            )
        } else if (mResource.deskPatternType === PatternType.Customized && mResource.deskPatternArgs != null) {
            mPatternType = PatternType.SparseStripes
            mResource.deskPatternArgs?.let { mPatternParams.add(it) }
            isKeyGuardHasGlass = false
            isKeyGuardHasBlur = false
            isDeskTopHasGlass = false
            isDeskTopHasBlur = true
        } else {
            mPatternType = PatternType.SparseStripes
            // This branch is reached only when the lock type is Customized with no lock args, so
            // nothing is added here.
            mResource.lockPatternArgs?.let { mPatternParams.add(it) }
            isKeyGuardHasGlass = false
            isKeyGuardHasBlur = false
            isDeskTopHasGlass = false
            isDeskTopHasBlur = false
        }
        // Must follow the flag assignments above and the isDeskFollowLock update in checkResource,
        // since it reads both.
        isNeedPrepareAlphaEffect = checkIsNeedPrepareAlphaEffect()

        //设置当前分屏状态
        mCurrentScreenType = if (ScreenUtil.isCompactWindowMode(surfaceView.context)) {
            ScreenType.SUB
        } else {
            ScreenType.MAIN
        }
        LogUtils.debug(
            "PatternGlass:GLRenderer",
            "set status: lock{$isKeyGuardHasGlass, $isKeyGuardHasBlur} desk{$isDeskTopHasGlass, $isDeskTopHasBlur}"
        )
    }

    /**
     * 解析壁纸矩阵
     * 版本号小于15050014时需要按scaleFactor缩放
     */
    private fun decodeWallpaperMatrix() {
        val wallpaperMatrix = mResource.desktopWallpaperMatrix
        val matrixObjs = MatrixUtil.parseWallpaperMatrix(wallpaperMatrix!!)
        // The divisor applies to scale and translation only. For example, scaleFactor 2 turns
        // scale X 1.5 into 0.75 and translate X 100 into 50.
        val scale =
            if (matrixObjs.version < 15050014) mResource.scaleFactor else 1f
        val dpi = ContextUtils.getDisplayDensityDpi(surfaceView.context)
        val desktopMatrix = FloatArray(9)
        // The wallpaper2 entry is used when that side shows glass or blur; wallpaper1 is used
        // otherwise.
        val haveSpecular = isDeskTopHasGlass || isDeskTopHasBlur
        val tmpMatrix = MatrixUtil.buildScaleMatrix(
            if (haveSpecular) matrixObjs.wallpaper2 else matrixObjs.wallpaper1,
            dpi, mOriginSurfaceWidth, mOriginSurfaceHeight, matrixObjs.version
        )
        tmpMatrix?.getValues(desktopMatrix)
        desktopMatrix[Matrix.MSCALE_X] /= scale
        desktopMatrix[Matrix.MSCALE_Y] /= scale
        desktopMatrix[Matrix.MTRANS_X] /= scale
        desktopMatrix[Matrix.MTRANS_Y] /= scale
        mDeskWallpaperMatrix.setValues(desktopMatrix)
        val lockWallpaperMatrix = mResource.lockWallpaperMatrix
        val lockWallpaperMatrixObjs = MatrixUtil.parseWallpaperMatrix(lockWallpaperMatrix!!)
        // 复用桌面矩阵的数组
        val lockMatrix = desktopMatrix
        val haveSpecularLock = isKeyGuardHasGlass || isKeyGuardHasBlur
        val tmpLockMatrix = MatrixUtil.buildScaleMatrix(
            if (haveSpecularLock) lockWallpaperMatrixObjs.wallpaper2 else lockWallpaperMatrixObjs.wallpaper1,
            dpi,
            mOriginSurfaceWidth,
            mOriginSurfaceHeight,
            lockWallpaperMatrixObjs.version
        )
        tmpLockMatrix?.getValues(lockMatrix)
        lockMatrix[Matrix.MSCALE_X] /= scale.toFloat()
        lockMatrix[Matrix.MSCALE_Y] /= scale.toFloat()
        lockMatrix[Matrix.MTRANS_X] /= scale.toFloat()
        lockMatrix[Matrix.MTRANS_Y] /= scale.toFloat()
        mLockWallpaperMatrix.setValues(lockMatrix)
        LogUtils.debug(
            "PatternGlass:GLRenderer",
            "decode matrix success:lock:" + mLockWallpaperMatrix.toShortString() + " desk:" + mDeskWallpaperMatrix.toShortString() + " densityDpi:" + dpi
        )
    }

    /**
     * 设置原始图片尺寸
     */
    private fun setOriginSurfaceSize() {
        mDefaultDensityDpi = ContextUtils.getDisplayDensityDpi(surfaceView.context)
        mOriginSurfaceWidth = mResource.deskPreviewImage?.width ?: 0
        mOriginSurfaceHeight = mResource.deskPreviewImage?.height ?: 0
        if (ScreenUtil.isTablet()) {
            LogUtils.error("PatternGlass:GLRenderer", "mResource.padApplyOrientation: " + mResource.padApplyOrientation)
            if (mResource.padApplyOrientation == 0 && ScreenUtil.getOrientation(surfaceView.context) == ORIENTATION_LANDSCAPE || mResource.padApplyOrientation == ORIENTATION_LANDSCAPE) {
                mOriginSurfaceWidth = mResource.deskPreviewImage?.height ?: 0
                mOriginSurfaceHeight = mResource.deskPreviewImage?.width ?: 0
            }
        }
        if (null != mGlassEmbossedEffect) {
            mGlassEmbossedEffect!!.setOriginSurfaceSize(mOriginSurfaceWidth, mOriginSurfaceHeight)
        }
        LogUtils.debug(
            "PatternGlass:GLRenderer",
            "set Origin Surface Size(" + mOriginSurfaceWidth + ", " + mOriginSurfaceHeight + ") current densityDpi:" + mDefaultDensityDpi
        )
    }

    /**
     * 判断该PatternType是否有默认的模糊参数
     */
    private fun hasDefaultBlurArgs(type: PatternType): Boolean {
        return type == PatternType.WaterRipples || type == PatternType.SpiralGrain
                || type == PatternType.TightStripes
    }

    /**
     * 判断是否需要准备Alpha特效
     * 以下几种情况需要
     * 1. 锁屏和桌面壁纸不同
     * 2. 锁屏和桌面同样的壁纸
     * 2.1 都有皇沙特效
     * 2.2 都有模糊特效
     * 2.3 一个有皇沙特效，一个有模糊特效
     */
    private fun checkIsNeedPrepareAlphaEffect(): Boolean {
        if (isDeskFollowLock) { // 同壁纸
            LogUtils.debug("PatternGlass:GLRenderer", "don`t need prepare alpha case same wallpaper")
            return false
        }
        if (!mResource.useSameWallpaper) {
            LogUtils.debug("PatternGlass:GLRenderer", "prepare alpha effect case different wallpaper")
            return true
        }
        // Reaching here means the same wallpaper with a different pattern type or blur radius. The
        // remaining checks return true whenever each side has at least one of glass or blur, and
        // false when either side has neither.
        if (isKeyGuardHasGlass && isDeskTopHasGlass) {
            LogUtils.debug(
                "PatternGlass:GLRenderer",
                "prepare alpha effect case both has patternGlass"
            )
            return true
        }
        if (isKeyGuardHasBlur && isDeskTopHasBlur) {
            LogUtils.debug("PatternGlass:GLRenderer", "prepare alpha effect case both ha blur")
            return true
        }
        if (isKeyGuardHasGlass && isDeskTopHasBlur || isKeyGuardHasBlur && isDeskTopHasGlass) {
            LogUtils.debug("PatternGlass:GLRenderer", "prepare alpha effect case different params")
            return true
        }
        LogUtils.debug("PatternGlass:GLRenderer", "don`t need prepare alpha case use glass effect")
        return false
    }

    companion object {
        private const val TAG = "PatternGlass:GLRenderer"
        const val ORIENTATION_LANDSCAPE = 2

        // Defaulting to DENSITY_XXHIGH(480).
        const val DEFAULT_DENSITY_DPI = 480
        /**
         * Secure-settings key read in setPatternGlassResource to turn the keyguard background zoom
         * on or off.
         */
        const val WALLPAPER_SCALE_STATE = "keyguard_wallpaper_scale_state"
    }
}
