/*
 * Renders a photo wallpaper, optionally backed by a video or a live photo, through OpenGL ES 3
 * framebuffers, and animates it between the AOD, lock-screen and desktop states.
 * setSuperWallpaperResource feeds loadResources, which uploads the bitmaps to textures, builds the
 * static inverted masks and computes one set of eleven-value render params per state. startStage
 * picks start and end param arrays, durations and curves for a transition. onDrawFrame then
 * interpolates the values each frame and runs mask, video and wallpaper passes into offscreen
 * attachments before compositing onto the screen. loadProgram must run before resources are
 * loaded, because loadResources and renderScaleWallpaper set uniforms on the programs it builds;
 * onSurfaceChanged (re)creates the framebuffers.
 */
package com.heytap.colorfulengine.wallpaper.rendertype.superwallpaper

import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.hardware.display.DisplayManager
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.opengl.GLES20.*
import android.opengl.GLES30
import android.opengl.GLES32
import android.opengl.GLUtils
import android.os.Handler
import android.os.Looper
import android.view.Display
import android.view.Surface
import android.view.animation.PathInterpolator
import animation.ValuePropertyAnimator
import app.colorful.video.ColorfulVideoView
import app.common.ContextUtils
import app.common.GlUtil
import app.common.LogUtils
import app.common.MatrixUtil
import app.common.ScreenUtil
import com.heytap.colorfulengine.wallpaper.CwpManager
import video.config.VideoConfig
import interpolator.CubicBezier
import math.MathUtil
import java.math.BigDecimal
import java.math.RoundingMode
import javax.microedition.khronos.opengles.GL10
import kotlin.math.max
import kotlin.math.min

/**
 * Eleven floats per state drive every frame; going by the duration labels in startStage they are
 * wallpaper scale, translateX, translateY, mask scale, mask translateY, uv scale, uv translateX,
 * uv translateY, alpha, gradient alpha and uv scaleY. PhotoFrameRenderParams instances are built
 * in that same constructor order.
 */
class PhotoFrameRenderer(context: Context) : BaseSuperWallpaperRenderer(context) {
    /**
     * Set by setSuperWallpaperResource; its bitmaps are released at the end of loadResources once
     * they have been uploaded, so later code can only rely on its non-bitmap fields.
     */
    private var resource: PhotoFrameResource? = null
    /**
     * Texture slots: 0 wallpaper, 1 wallpaper mask, 2 depth image, 3 depth mask, 4 and 5 the
     * replacement wallpaper and depth masks that only tablets load. A slot holds 0 when nothing
     * was uploaded.
     */
    private val textures = IntArray(TEXTURE_NUMBER)
    /**
     * Built from render params 0 to 2 in updateRenderParams and used as scaleMVP in the wallpaper
     * pass.
     */
    private var wallpaperMatrix = FloatArray(MATRIX_LENGTH)
    /**
     * Built from render params 3 and 4 and used as scaleMVP in the mask pass.
     */
    private var maskMatrix = FloatArray(MATRIX_LENGTH)
    private var createMaskProgram = 0
    private var gradientProgram = 0
    private var maskScaleProgram = 0

    // Shader variable
    private var wallpaperScaleProgram = 0
    private var finalProgram = 0
    /**
     * Indices into textures that createMaskTexture reads; setRenderParamByOrientation switches
     * them to 4 and 5 for landscape, which takes effect the next time the mask framebuffer is
     * rebuilt.
     */
    private var curWallpaperMaskIndex = 1
    private var curDepthMaskIndex = 3
    private var scaleMvpLoc = 0
    private var wallpaperMvpLoc = 0

    /**
     * desktopRenderParams and lockRenderParams are the active targets for transitions; the main*
     * fields hold the portrait results and the other* fields hold the landscape results that only
     * tablets compute.
     */
    private var desktopRenderParams: RenderParams.PhotoFrameRenderParams? = null
    private var mainDeskRendererParams: RenderParams.PhotoFrameRenderParams? = null
    private var lockRenderParams: RenderParams.PhotoFrameRenderParams? = null
    private var mainLockRendererParams: RenderParams.PhotoFrameRenderParams? = null
    private var aodRenderParams: RenderParams.PhotoFrameRenderParams? = null
    private var otherDeskRendererParams: RenderParams.PhotoFrameRenderParams? = null
    private var otherLockRendererParams: RenderParams.PhotoFrameRenderParams? = null
    /**
     * Three offscreen framebuffers, each owning two colour attachments from texAttachments:
     * framebuffer i owns attachments 2i and 2i+1.
     */
    private var frameBuffers = IntArray(FRAMEBUFFER_NUMBER)
    private lateinit var startColor: String
    private lateinit var endColor: String
    private var gradientColorAlpha = 0f
    /**
     * Attachments 0 and 1 hold the inverted masks, 2 and 3 the scaled masks of the current frame,
     * and 4 and 5 the wallpaper and depth colour of the current frame.
     */
    private var texAttachments = IntArray(ATTACHMENT_NUMBER)
    /**
     * True until the video SurfaceTexture delivers its first frame; while it is true the wallpaper
     * pass samples the static wallpaper texture instead of the video framebuffer.
     */
    private var isFirstFrame: Boolean = true
    private var lastUiState = 1

    /**
     * Set only at the end of loadResources; startStage refuses to animate, and genFrameBuffers
     * skips the mask build, until it is true.
     */
    private var resourceLoaded = false

    private var maskScale = NORMAL_MASK_SCALE

    /**
     * absoluteMoveUp feeds the AOD params that startStage rebuilds, while aodMoveUpOffset feeds
     * the defaults and the computed params; setAodHeight keeps the two equal.
     */
    private var absoluteMoveUp = NORMAL_AOD_MOVE_UP_OFFSET
    private var aodMoveUpOffset = NORMAL_AOD_MOVE_UP_OFFSET
    private var dualClockOffset = 0f
    /**
     * Target for the burn-in reappear stage; filled by initWallpaperRenderParam and by
     * setAodHeight when updateParams is true.
     */
    private var newAodRenderParams: RenderParams.PhotoFrameRenderParams? = null
    private var alphaInterpolator: CubicBezier? = null

    /** LivePhoto **/
    private var isVideoType: Boolean = false
    /**
     * External OES texture that receives video frames through videoSurfaceTexture; it is copied
     * into videoFBO each frame before the wallpaper pass samples it.
     */
    private var videoTextureId: Int = 0
    private var videoFBO = IntArray(1)
    private var videoFBOAttachment = IntArray(1)
    private var videoProgram: Int = 0
    /**
     * True when a cover path is given, meaning a still cover image is blended with the video while
     * the view's animation runs.
     */
    private var isLivePhoto = false
    private var coverTextureId: Int = 0
    /**
     * True only between the live-photo animation start and end callbacks; while set, onDrawFrame
     * keeps drawing and does not stop the render.
     */
    private var isLivePhotoRending = false
    private var videoView: ColorfulVideoView? = null
    private var videoSurfaceTexture: SurfaceTexture? = null
    private var videoSurface: Surface? = null
    private var videoFrameCallback: VideoFrameCallback? = null
    private var isVideoPlaying = false
    private var displayManager: DisplayManager? = null
    private var displayListener: DisplayManager.DisplayListener? = null
    /**
     * Read from the live retriever data in loadProgram; genFrameBuffers also needs the driver
     * extension before it allocates 10-bit attachments.
     */
    private var switch10BitOn = false

    /**
     * Mirrors the shader uniforms u_LiveMode, u_BlendProgress and u_mode2: u_mode2 1 samples only
     * the wallpaper texture; u_mode2 0 with u_LiveMode 0 shows the video alone; u_LiveMode 1 mixes
     * video and cover by the blend progress.
     */
    private var uLiveMode: Float = 0f
    private var liveBlendProcess: Float = 0f
    private var uMode: Float = 1.0f

    /**
     * Delivers display listener callbacks on the main thread.
     */
    private val mainThreadHandler = Handler(Looper.getMainLooper())

    /**
     * The starting AOD offset depends on device form and is replaced once setAodHeight runs.
     */
    init {
        initRenderStateArray(RENDER_PARAMS)
        val offset = when {
            ScreenUtil.isFoldableLargeScreen(context) -> FLIP_AOD_MOVE_UP_OFFSET
            ScreenUtil.isCouiFoldedTablet(context) -> FOLD_UP_POSITION_HEIGHT
            else -> NORMAL_AOD_MOVE_UP_OFFSET
        }
        absoluteMoveUp = offset
        aodMoveUpOffset = offset
        uxThreadName = "GLPhoto"
    }

    /**
     * Turns the stored desktop and lock matrix strings into uv crop params for an imgW x imgH
     * image on a scrW x scrH screen and returns desktop, lock and AOD params in that order. The
     * AOD params reuse the lock crop at half wallpaper and mask scale, shifted up by
     * aodMoveUpOffset, with gradient alpha 0. A null resource yields three nulls, which
     * resolveRenderParams later turns into defaults.
     */
    private fun getWallpaperMatrixParam(
        imgW: Int,
        imgH: Int,
        scrW: Int,
        scrH: Int,
        resource: PhotoFrameResource?,
        desktopMatrixText: String?,
        lockMatrixText: String?
    ): Triple<
            RenderParams.PhotoFrameRenderParams?,
            RenderParams.PhotoFrameRenderParams?,
            RenderParams.PhotoFrameRenderParams?> {
        if (resource == null) {
            LogUtils.error(TAG, "PhotoFrameResource is invalid.")
            return Triple(null, null, null)
        }

        // Example: a 2160 px wide image on a 1080 px screen gives 0.5; a zero image width falls
        // back to 1 so the division never runs.
        val screenFactor: Float = if (imgW == 0) {
            1.0f
        } else {
            scrW.toFloat() / imgW
        }
        val desktopMatrixInfo = MatrixUtil.parseWallpaperMatrix(desktopMatrixText ?: "")
        val lockMatrixInfo = MatrixUtil.parseWallpaperMatrix(lockMatrixText ?: "")
        // The version comes from the desktop string when it is present, else from the lock string,
        // else 0, so a resource without matrices takes the resource scaleFactor branch below.
        val matrixVersion: Long =
            if (desktopMatrixText.isNullOrEmpty()) {
                if (lockMatrixText.isNullOrEmpty()) 0 else lockMatrixInfo.version
            } else {
                desktopMatrixInfo.version
            }
        val specialFactor =
            if (matrixVersion < 15050014L) resource.scaleFactor else 1.0f
        var factor = specialFactor * screenFactor
        // For a live photo the factor is replaced by screen width over the content width recorded
        // in the resource, or 1 when that width is missing or zero.
        if (isLivePhoto) {
            factor = if ((resource.matrixContentInfo?.contentWidth ?: 0) != 0) {
                scrW.toFloat() / resource.matrixContentInfo!!.contentWidth
            } else {
                1.0f
            }
        }

        var fixWidth = 0
        var fixHeight = 0
        val desktopValues = FloatArray(MATRIX_NUM)
        // Video wallpapers override the factor again and always parse with the fixed version
        // number; a desktop string containing ';' uses its first wallpaper entry, otherwise the
        // raw string is passed on. The folded-tablet threshold test reads the imgWidth field
        // rather than imgW. A null result from buildScaleMatrix becomes an identity matrix.
        val desktopMatrix = (if (isVideoType) {
            factor = if (ScreenUtil.isCouiFoldedTablet(context) && imgWidth <= VIDEO_THRESHOLD) {
                screenFactor * SCALE_FIX
            } else {
                screenFactor
            }
            val designDesktop = if (
                desktopMatrixText != null &&
                desktopMatrixText.contains(";")) {
                desktopMatrixInfo.wallpaper1
            } else {
                desktopMatrixText
            }
            MatrixUtil.buildScaleMatrix(designDesktop, wallpaperDensity, scrW, scrH, 15050014L)
        } else {
            MatrixUtil.buildScaleMatrix(
                desktopMatrixInfo.wallpaper1, wallpaperDensity, scrW, scrH, desktopMatrixInfo.version)
        }) ?: Matrix()
        // Without a stored desktop matrix the image is scaled by the factor and, if it would still
        // fall short of the screen height, scaled up to fill it. Example: imgH 1800, factor 1,
        // scrH 2400 gives an extra 2400/1800 ≈ 1.333.
        if (resource.desktopWallpaperMatrix.isNullOrEmpty()) {
            desktopMatrix.postScale(factor, factor)
            if (imgH * factor < scrH.toFloat()) {
                val scale: Float = (scrH.toFloat() / (imgH * factor))
                desktopMatrix.postScale(scale, scale)
            }
        }
        // The array follows android.graphics.Matrix order, so index 0 is scaleX, 2 transX, 4
        // scaleY and 5 transY; the tests below check the right and bottom edges and the top-left
        // offset against a 2 px margin.
        desktopMatrix.getValues(desktopValues)
        LogUtils.debug(TAG, "desktopValues: ${desktopValues.contentToString()}")

        // Shrink the factor slightly when the scaled image leaves a screen edge uncovered
        if (desktopValues[4] * imgH + desktopValues[5] < scrH + 2 ||
            desktopValues[0] * imgW + desktopValues[2] < scrW + 2 ||
            desktopValues[5] > -2 || desktopValues[2] > -2) {
            // Truncating to four decimals and subtracting 0.002 enlarges the uv scale slightly so
            // the crop stays inside the image. Example: 0.56789 becomes 0.5678 and then 0.5658.
            // The factor changed here is also used for the lock params below.
            factor = BigDecimal(factor.toDouble()).setScale(4, RoundingMode.DOWN).toFloat() - 0.002f
            // A -2 px fix is subtracted in the uv offsets, moving the crop 2 px further into the
            // image on the axis whose offset was too close to zero.
            fixHeight = if (desktopValues[5] > -2) -2 else 0
            fixWidth = if (desktopValues[2] > -2) -2 else 0

            // With the feature enabled the factor is truncated and reduced a second time and both
            // pixel fixes double to -4.
            if (ScreenUtil.isCouiFeatureEnabled(context)) {
                factor = BigDecimal(factor.toDouble()).setScale(4, RoundingMode.DOWN).toFloat() - 0.002f
                fixHeight *= 2
                fixWidth *= 2
            }
            LogUtils.debug(
                TAG, "rescale Factor $factor, fixWidth:$fixWidth, fixHeight:$fixHeight")
        }
        // uv values are relative to the image: scale divides the matrix scale by the factor, and
        // translation turns the negative pixel offset into a fraction of image size. Example:
        // transX -100, factor 0.5, fixWidth -2, imgW 2160 gives (200 + 2) / 2160 ≈ 0.0935.
        val desktopParams = RenderParams.PhotoFrameRenderParams(
            1.0f,
            0f,
            0f,
            maskScale,
            0f,
            desktopValues[0] / factor,
            (-desktopValues[2] / factor - fixWidth) / imgW,
            (-desktopValues[5] / factor - fixHeight) / imgH,
            1.0f,
            1.0f,
            desktopValues[4] / factor
        )

        val lockValues = FloatArray(MATRIX_NUM)
        var lockWallpaper = lockMatrixText
        // Video lock matrices use the raw lock string with the fixed version; photos use the
        // parsed first wallpaper entry and its own version.
        val lockMatrix = (if (isVideoType) {
            MatrixUtil.buildScaleMatrix(lockWallpaper, wallpaperDensity, scrW, scrH, 15050014L)
        } else {
            lockWallpaper = lockMatrixInfo.wallpaper1
            MatrixUtil.buildScaleMatrix(lockWallpaper, wallpaperDensity, scrW, scrH, lockMatrixInfo.version)
        }) ?: Matrix()
        // When the resource has a component, the lock crop is moved down by 36 units scaled for
        // the wallpaper density before any factor scaling.
        if (resource.hasComponent) {
            val offset: Float = ContextUtils.scaleDimen(context, 36f, wallpaperDensity)
            lockMatrix.postTranslate(0f, offset)
        }
        // The same fill-the-height rule as the desktop matrix, but the lock params apply no pixel
        // edge fix.
        if (resource.lockWallpaperMatrix.isNullOrEmpty()) {
            lockMatrix.postScale(factor, factor)
            if (imgH * factor < scrH.toFloat()) {
                val scale: Float = (scrH.toFloat() / (imgH * factor))
                lockMatrix.postScale(scale, scale)
            }
        }
        lockMatrix.getValues(lockValues)
        LogUtils.debug(TAG, "lockValues: ${lockValues.contentToString()}")

        val lockParams = RenderParams.PhotoFrameRenderParams(
            1.0f,
            0f,
            0f,
            1.0f,
            0f,
            lockValues[0] / factor,
            -lockValues[2] / factor / imgW,
            -lockValues[5] / factor / imgH,
            1.0f,
            1.0f,
            lockValues[4] / factor
        )
        // Alpha stays 1 and gradient alpha is 0, so the AOD shows the lock crop shrunk to half
        // size without the gradient.
        val aodParams = RenderParams.PhotoFrameRenderParams(
            0.5f,
            0f,
            aodMoveUpOffset,
            0.5f,
            aodMoveUpOffset,
            lockParams.uvScale,
            lockParams.uvTransX,
            lockParams.uvTransY,
            1.0f,
            0f,
            lockParams.uvScaleY
        )
        return Triple(desktopParams, lockParams, aodParams)
    }

    /**
     * Sets up video decoding into a GL texture when videoPath is non-empty, otherwise drops any
     * video state and returns to static mode. It must run on the GL thread because it deletes and
     * creates textures. The VideoConfig reads the path from the resource field, not from the
     * videoPath argument.
     */
    private fun createColorfulVideo(videoPath: String?, coverPath: String?) {
        LogUtils.debug(TAG, "create colorful video view, video path: $videoPath")
        isFirstFrame = true
        // A non-empty cover path makes this a live photo; otherwise uMode goes back to static
        // until a video starts.
        isLivePhoto = !coverPath.isNullOrEmpty()
        if (!isLivePhoto) {
            uMode = 1f
        }
        LogUtils.debug(TAG, "is live photo: $isLivePhoto, path: $coverPath")
        if (!videoPath.isNullOrEmpty()) {
            // Tears down the previous decoder, surface and display listener before new ones are
            // created, so a reload never leaves two players bound.
            releaseVideoResource()
            isVideoType = true
            if (videoTextureId != 0) {
                GLES20.glDeleteTextures(1, intArrayOf(videoTextureId), 0)
                videoTextureId = 0
            }
            if (coverTextureId != 0) {
                GLES20.glDeleteTextures(1, intArrayOf(coverTextureId), 0)
                coverTextureId = 0
            }
            // SurfaceTexture needs an external OES texture as its target; each decoded frame
            // becomes visible to GL only after updateTexImage in onDrawFrame.
            videoTextureId = createOESTexture()
            // Each new frame asks the host for a redraw through videoFrameCallback; the first one
            // also clears isFirstFrame so the wallpaper pass switches to the video, and reports
            // onSurfaceViewCreated.
            videoSurfaceTexture = SurfaceTexture(videoTextureId).apply {
                setOnFrameAvailableListener {
                    videoFrameCallback?.onVideoFrameAvailable()
                    if (isFirstFrame) {
                        LogUtils.error(TAG, "create video view first frame")
                        isFirstFrame = false
                        stateCallback?.onSurfaceViewCreated()
                    }
                }
            }
            videoSurface = Surface(videoSurfaceTexture)

            // The start callback puts the shader into video mode and the complete callback clears
            // isVideoPlaying, which onDrawFrame reads when deciding whether a video stage may
            // stop.
            videoView = ColorfulVideoView(context).apply {
                setStartCallback {
                    LogUtils.error(TAG, "videoView start")
                    this@PhotoFrameRenderer.isVideoPlaying = true
                    this@PhotoFrameRenderer.uMode = 0f
                    this@PhotoFrameRenderer.uLiveMode = 0f
                }
                setCompleteCallback {
                    LogUtils.error(TAG, "videoView complete")
                    this@PhotoFrameRenderer.isVideoPlaying = false
                }
            }
            val config = VideoConfig(resource?.videoPath.toString(), isLivePhoto)
            videoView?.bindVideo(config, videoSurface, 3)
            uMode = 0f
            uLiveMode = 0f
            // The cover bitmap is uploaded here, so it must still be present in the resource;
            // loadResources calls this before it releases bitmaps.
            if (isLivePhoto) {
                coverTextureId = createTextureByBitmap(resource?.coverBitmap)
                uMode = 0f
                uLiveMode = 0f
                // While the animation runs, u_LiveMode is 1 and each progress update sets the
                // blend between video and cover and requests a frame, so the mix animates even
                // without new decoded frames.
                videoView?.setAnimationListener(object : ValuePropertyAnimator.AnimatorListener {
                    override fun onAnimationStart() {
                        super.onAnimationStart()
                        LogUtils.debug(TAG, "onAnimationStart")
                        uMode = 0f
                        uLiveMode = 1f
                        liveBlendProcess = 0f
                        isLivePhotoRending = true
                    }

                    override fun onAnimationEnd() {
                        super.onAnimationEnd()
                        LogUtils.debug(TAG, "onAnimationEnd")
                        isLivePhotoRending = false
                    }

                    override fun onAnimationUpdate(progress: Float) {
                        super.onAnimationUpdate(progress)
                        liveBlendProcess = progress
                        if (isLivePhotoRending) {
                            videoFrameCallback?.onVideoFrameAvailable()
                        }
                    }
                })
            }
            // When the default display turns off the video view is told, so playback can react to
            // screen-off.
            displayListener = object : DisplayManager.DisplayListener {
                override fun onDisplayAdded(displayId: Int) {}

                override fun onDisplayChanged(displayId: Int) {
                    if (displayManager?.getDisplay(Display.DEFAULT_DISPLAY)?.state == Display.STATE_OFF) {
                        videoView?.onDisplayOff()
                    }
                }

                override fun onDisplayRemoved(displayId: Int) {}
            }
            // The listener is registered only when no manager is held; releaseVideoResource clears
            // displayManager, so each video setup registers once.
            if (displayManager == null) {
                displayManager = context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
                displayManager?.registerDisplayListener(displayListener, mainThreadHandler)
            }
        } else {
            LogUtils.debug(TAG, "video path is null")
            isVideoType = false
            uMode = 1f
            releaseVideoResource()
        }
    }


    /**
     * Builds the inverted wallpaper and depth masks into framebuffer 0, that is attachments 0 and
     * 1, using both outputs of the mask shader. It is run by loadResources and by genFrameBuffers
     * when resources are loaded. The choice of mask textures follows curWallpaperMaskIndex and
     * curDepthMaskIndex.
     */
    private fun createMaskTexture() {
        glViewport(0, 0, scrWidth, scrHeight)

        glBindFramebuffer(GL_FRAMEBUFFER, frameBuffers[0])
        glClearColor(0f, 0f, 0f, 0f)
        glClear(GL_COLOR_BUFFER_BIT)
        // Create output mask
        glUseProgram(createMaskProgram)
        glActiveTexture(GL_TEXTURE0)
        glBindTexture(GL_TEXTURE_2D, textures[curWallpaperMaskIndex])
        glActiveTexture(GL_TEXTURE1)
        glBindTexture(GL_TEXTURE_2D, textures[curDepthMaskIndex])
        renderQuad()

        glBindFramebuffer(GL_FRAMEBUFFER, 0)
    }

    /**
     * Creates a linear-filtered, edge-clamped external texture for the video SurfaceTexture and
     * leaves the target unbound. A GL error is only logged; the name is returned either way.
     */
    private fun createOESTexture(): Int {
        val textures = IntArray(1)
        glGenTextures(1, textures, 0)
        glActiveTexture(GL_TEXTURE0)
        glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textures[0])
        
        // 设置纹理参数
        glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL_TEXTURE_MIN_FILTER, GL_LINEAR.toFloat())
        glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL_TEXTURE_MAG_FILTER, GL_LINEAR.toFloat())
        glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE.toFloat())
        glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE.toFloat())
        
        glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0)
        val error = glGetError()
        if (error != GLES20.GL_NO_ERROR) {
            LogUtils.error(TAG, "OpenGL error after texture creation: 0x${Integer.toHexString(error)}")
        }
        LogUtils.debug(TAG, "create OES Texture ${textures[0]}")
        return textures[0]
    }

    /**
     * Uploads a bitmap to a new 2D texture and returns its name, or 0 when the bitmap is null so
     * the caller stores an empty slot.
     */
    private fun createTextureByBitmap(bitmap: Bitmap?): Int {
        if (bitmap == null) return 0
        val textures = IntArray(1)
        glGenTextures(1, textures, 0)
        glBindTexture(GLES20.GL_TEXTURE_2D, textures[0])
        glTexParameteri(
            GL_TEXTURE_2D,
            GL_TEXTURE_MIN_FILTER,
            GL_LINEAR
        )
        glTexParameteri(
            GL_TEXTURE_2D,
            GL_TEXTURE_MAG_FILTER,
            GL_LINEAR
        )

        // On GLES 3.2 sampling outside the image hits the border colour, which GL defaults to
        // transparent black; older versions repeat the edge pixels instead.
        val wrapMode = if (GlUtil.isGles32Supported()) {
            GLES32.GL_CLAMP_TO_BORDER
        } else {
            GL_CLAMP_TO_EDGE
        }
        glTexParameteri(
            GL_TEXTURE_2D,
            GL_TEXTURE_WRAP_S,
            wrapMode
        )
        glTexParameteri(
            GL_TEXTURE_2D,
            GL_TEXTURE_WRAP_T,
            wrapMode
        )

        GLUtils.texImage2D(GL_TEXTURE_2D, 0, bitmap, 0)
        glBindTexture(GL_TEXTURE_2D, 0)
        return textures[0]
    }

    /**
     * Allocates the three two-attachment framebuffers and the video framebuffer at the current
     * screen size. A non-zero first framebuffer means they already exist, and the call then only
     * resets the viewport; releaseFrameBuffers zeroes the arrays so a later call rebuilds them. It
     * ends by rebuilding the masks if resources are loaded and by reporting onGLContextPrepared.
     */
    private fun genFrameBuffers() {
        glViewport(0, 0, scrWidth, scrHeight)
        if (frameBuffers[0] != 0) {
            LogUtils.error(TAG, "FrameBuffers have been generated!")
            return
        }
        // 10-bit attachments need both the flag set in loadProgram and the driver extension;
        // otherwise RGBA8 is used.
        val extensions = glGetString(GLES20.GL_EXTENSIONS) ?: ""
        val isBitDepth10 = extensions.contains("GL_EXT_texture_type_2_10_10_10_REV")
        val success10Bit = switch10BitOn && isBitDepth10
        LogUtils.error(TAG, "10bit enabled: $success10Bit")
        LogUtils.error(
            TAG,
            "Generate FrameBuffers, width: $scrWidth, height:$scrHeight, 10bit support:$isBitDepth10")
        glGenFramebuffers(FRAMEBUFFER_NUMBER, frameBuffers, 0)
        glGenTextures(ATTACHMENT_NUMBER, texAttachments, 0)

        val internalFormat: Int = if (success10Bit) {
            GLES30.GL_RGB10_A2
        } else {
            GLES20.GL_RGBA
        }

        val type: Int = if (success10Bit) {
            GLES30.GL_UNSIGNED_INT_2_10_10_10_REV
        } else {
            GLES20.GL_UNSIGNED_BYTE
        }

        for (i in frameBuffers.indices) {
            glBindFramebuffer(GL_FRAMEBUFFER, frameBuffers[i])
            for (j in 0..1) {
                // Example: framebuffer 2 gets attachments 4 and 5 as its colour attachments 0 and
                // 1.
                val index = i * 2 + j
                glBindTexture(GL_TEXTURE_2D, texAttachments[index])
                glTexImage2D(
                    GL_TEXTURE_2D,
                    0,
                    internalFormat,
                    scrWidth,
                    scrHeight,
                    0,
                    GL_RGBA,
                    type,
                    null
                )
                glTexParameteri(
                    GL_TEXTURE_2D,
                    GL_TEXTURE_MIN_FILTER,
                    GL_LINEAR
                )
                glTexParameteri(
                    GL_TEXTURE_2D,
                    GL_TEXTURE_MAG_FILTER,
                    GL_LINEAR
                )
                glTexParameteri(
                    GL_TEXTURE_2D,
                    GL_TEXTURE_WRAP_S,
                    GL_CLAMP_TO_EDGE
                )
                glTexParameteri(
                    GL_TEXTURE_2D,
                    GL_TEXTURE_WRAP_T,
                    GL_CLAMP_TO_EDGE
                )
                glFramebufferTexture2D(
                    GL_FRAMEBUFFER,
                    GL_COLOR_ATTACHMENT0 + j,
                    GL_TEXTURE_2D,
                    texAttachments[index],
                    0
                )
            }
            // Both colour outputs must be enabled because the mask and wallpaper shaders write to
            // locations 0 and 1 at once.
            GLES30.glDrawBuffers(2, intArrayOf(GL_COLOR_ATTACHMENT0, GLES30.GL_COLOR_ATTACHMENT1), 0)
            if (glCheckFramebufferStatus(GL_FRAMEBUFFER) != GLES20.GL_FRAMEBUFFER_COMPLETE) {
                LogUtils.error(TAG, "create Framebuffer $i failed!!!")
            }
        }
        LogUtils.error(TAG, "Create Video FBO")
        // A single-attachment framebuffer receives the video frame converted from the external
        // texture, so the wallpaper shader can sample it as a normal 2D texture.
        glGenFramebuffers(1, videoFBO, 0)
        glGenTextures(1, videoFBOAttachment, 0)
        glBindFramebuffer(GL_FRAMEBUFFER, videoFBO[0])
        glBindTexture(GLES20.GL_TEXTURE_2D, videoFBOAttachment[0])
        glTexImage2D(
            GL_TEXTURE_2D,
            0,
            internalFormat,
            scrWidth,
            scrHeight,
            0,
            GL_RGBA,
            type,
            null
        )
        glTexParameteri(GLES20.GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR)
        glTexParameteri(GLES20.GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR)
        glTexParameteri(GLES20.GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE)
        glTexParameteri(GLES20.GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE)
        glFramebufferTexture2D(
            GLES20.GL_FRAMEBUFFER,
            GLES20.GL_COLOR_ATTACHMENT0,
            GLES20.GL_TEXTURE_2D,
            videoFBOAttachment[0],
            0
        )
        if (glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER) != GLES20.GL_FRAMEBUFFER_COMPLETE) {
            LogUtils.error(TAG, "create Video FBO failed!!!")
        }
        glBindFramebuffer(GL_FRAMEBUFFER, 0)
        if (resourceLoaded) {
            createMaskTexture()
        }
        stateCallback?.onGLContextPrepared()
    }

    /**
     * Decides whether the depth layer is drawn; video wallpapers never use depth. On tablets it
     * also records per-orientation flags and enables depth if either orientation shows it. Phones
     * check depthBitmap for old-version resources and originDepthWallpaper otherwise. It reads
     * bitmap presence, so it must run before loadResources releases the bitmaps.
     */
    private fun getDepthState(): Boolean {
        if (isVideoType) {
            return false
        }
        return if (ScreenUtil.isTablet()) {
            var enableDepth = false
            if (resource?.originDepthWallpaper != null) {
                padHorzShowDepth = resource?.isHorizontalShowWallpaper ?: false
                padVerShowDepth = resource?.isVerticalShowWallpaper ?: false
                enableDepth = padHorzShowDepth || padVerShowDepth
            } else {
                padHorzShowDepth = false
                padVerShowDepth = false
            }
            enableDepth
        } else {
            if (isOldVersion) {
                resource?.depthBitmap != null
            } else {
                resource?.originDepthWallpaper != null
            }
        }
    }

    // type 0: AOD, 1: lock screen, any other value: desktop
    private fun resolveRenderParams(
        type: Int,
        params: RenderParams.PhotoFrameRenderParams?
    ): RenderParams.PhotoFrameRenderParams {
        // Non-null params pass through unchanged; null gets a fixed default for the type.
        return when (type) {
            // startStage passes each state's params through here, so transition endpoints are
            // never null.
            TYPE_AOD -> {
                params ?: RenderParams.PhotoFrameRenderParams(
                    0.34f, 0f, aodMoveUpOffset,
                    0.34f, aodMoveUpOffset, 1.0f, 0.0f, 0.0f, 1.0f,
                    0.0f, 1.0f
                )
            }
            TYPE_LOCK -> {
                params ?: RenderParams.PhotoFrameRenderParams(
                    1.0f, 0f, 0f,
                    1.0f, 0f, 1.0f, 0.0f, 0.0f, 1.0f,
                    1.0f, 1.0f
                )
            }

            else -> {
                params ?: RenderParams.PhotoFrameRenderParams(
                    1.5f, 0f, 0f,
                    maskScale, 0f, 1.0f, 0.0f, 0.0f, 1.0f,
                    1.0f, 1.0f
                )
            }
        }
    }

    /**
     * Fills the per-state params from the resource. Old-version resources use the fixed defaults.
     * Styled resources use a fixed 3x desktop scale and a lock-derived AOD. All other resources
     * compute the crops from the stored matrices. The lock params are copied from the main ones at
     * the end, except in the computed branch, which sets them itself and returns early.
     */
    private fun initWallpaperRenderParam() {
        val orientation = ScreenUtil.getOrientation(context)
        LogUtils.error(TAG, "curOrientation -> $orientation")
        updateMaskScale()

        // Old-version resources never set newAodRenderParams here, so the burn-in reappear stage
        // then depends on setAodHeight having been called with updateParams.
        if (isOldVersion) {
            mainDeskRendererParams = resolveRenderParams(TYPE_DESK, null)
            mainLockRendererParams = resolveRenderParams(TYPE_LOCK, null)
            aodRenderParams = resolveRenderParams(TYPE_AOD, null)
            desktopRenderParams = mainDeskRendererParams
        } else {
            if (resource?.useStyle == true) {
                mainDeskRendererParams = RenderParams.PhotoFrameRenderParams(
                    3.0f, 0f, 0f,
                    maskScale, 0f, 1.0f, 0.0f, 0.0f, 1.0f,
                    1.0f, 1.0f
                )
                mainLockRendererParams = RenderParams.PhotoFrameRenderParams(
                    1.0f, 0f, 0f,
                    1.0f, 0f, 1.0f, 0.0f, 0.0f, 1.0f,
                    1.0f, 1.0f
                )
                aodRenderParams = RenderParams.PhotoFrameRenderParams(
                    0.5f, 0f, aodMoveUpOffset,
                    0.5f, aodMoveUpOffset,
                    mainLockRendererParams!!.uvScale,
                    mainLockRendererParams!!.uvTransX, mainLockRendererParams!!.uvTransY, 1.0f,
                    0.0f, mainLockRendererParams!!.uvScaleY
                )
                newAodRenderParams = aodRenderParams
                desktopRenderParams = mainDeskRendererParams
            } else {
                // A null resource returns early, leaving every param unchanged.
                val resourceData = resource ?: return
                // On tablets the main params are always computed for the portrait shape, short
                // side as width, and the other params for the swapped shape.
                var virtualWM = scrWidth
                var virtualHM = scrHeight
                if (ScreenUtil.isTablet()) {
                    virtualWM = min(scrWidth, scrHeight)
                    virtualHM = max(scrWidth, scrHeight)
                }

                val params = getWallpaperMatrixParam(
                    imgWidth,
                    imgHeight,
                    virtualWM,
                    virtualHM,
                    resourceData,
                    resourceData.desktopWallpaperMatrix,
                    resourceData.lockWallpaperMatrix
                )
                mainDeskRendererParams = params.first
                mainLockRendererParams = params.second
                aodRenderParams = params.third
                desktopRenderParams = mainDeskRendererParams
                lockRenderParams = mainLockRendererParams
                newAodRenderParams = aodRenderParams
                if (ScreenUtil.isTablet()) {
                    val otherParams = getWallpaperMatrixParam(
                        imgWidth,
                        imgHeight,
                        virtualHM,
                        virtualWM,
                        resourceData,
                        resourceData.otherDesktopWallpaperMatrix,
                        resourceData.otherLockWallpaperMatrix
                    )
                    otherDeskRendererParams = otherParams.first
                    otherLockRendererParams = otherParams.second
                    // A tablet loaded in landscape starts with the landscape params active.
                    if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        desktopRenderParams = otherDeskRendererParams
                        lockRenderParams = otherLockRendererParams
                    }
                }
                return
            }
        }

        lockRenderParams = mainLockRendererParams
    }

    /**
     * Installs the curves for a stage. The burn-in stages use fixed path interpolators. Every
     * other stage uses one CubicBezier per render param built from springParams. That list is
     * built the first time a stage is seen and reused afterwards, so later springParams changes
     * for the same stage have no effect.
     */
    private fun loadInterpolator(curStage: Int) {
        if (curStage == STAGE_BURN_AOD_DIS) {
            deBurnDisInterpolator = PathInterpolator(0.3f, 0.0f, 0.1f, 1.0f)
            return
        }
        if (curStage == STAGE_BURN_AOD_APPEAR) {
            deBurnAppearInterpolator = PathInterpolator(0.41f, 0.0f, 0.82f, 1.0f)
            return
        }
        if (!interpolatorMap.containsKey(curStage)) {
            val interpolators = ArrayList<CubicBezier>()
            for (i in springParams.indices) {
                interpolators.add(CubicBezier(springParams[i], 0.0))
            }
            interpolatorMap[curStage] = interpolators
        }
        curInterpolatorList = interpolatorMap[curStage]!!
        isInterpolatorLoaded = true
    }

    /**
     * Compiles every program and binds sampler names to texture units once, so the draw code only
     * has to bind textures to units 0 to 2. The video program's shaders are read from assets.
     * Program names are stored for release in releaseGLResource.
     */
    override fun loadProgram() {
        LogUtils.error(TAG, "loadProgram")
        /** Create Shader Program **/
        finalProgram = GlUtil.buildProgram(
            FINAL_VERTEX_SHADER, FINAL_FRAGMENT_SHADER
        )
        glUseProgram(finalProgram)
        glUniform1i(
            glGetUniformLocation(finalProgram, "texWallpaper"), 0
        )
        glUniform1i(
            glGetUniformLocation(finalProgram, "texMask"), 1
        )

        /** Create Mask Shader Program **/
        createMaskProgram = GlUtil.buildProgram(
            CREATE_MASK_VERTEX_SHADER, CREATE_MASK_FRAGMENT_SHADER
        )
        glUseProgram(createMaskProgram)
        glUniform1i(
            glGetUniformLocation(createMaskProgram, "maskTexture"), 0
        )
        glUniform1i(
            glGetUniformLocation(createMaskProgram, "depthMaskTexture"), 1
        )

        // The mask pass samples attachments 0 and 1 and is moved by scaleMVP; the wallpaper pass
        // also takes the cover on unit 2 and starts in static mode with no blend.
        maskScaleProgram = GlUtil.buildProgram(
            SCALE_VERTEX_SHADER, SCALE_FRAGMENT_SHADER
        )
        glUseProgram(maskScaleProgram)
        glUniform1i(
            glGetUniformLocation(maskScaleProgram, "maskTexture"), 0
        )
        glUniform1i(
            glGetUniformLocation(maskScaleProgram, "depthMaskTexture"), 1
        )
        scaleMvpLoc = glGetUniformLocation(maskScaleProgram, "scaleMVP")

        wallpaperScaleProgram = GlUtil.buildProgram(
            SCALE_WALLPAPER_VERTEX_SHADER, SCALE_WALLPAPER_FRAGMENT_SHADER
        )
        glUseProgram(wallpaperScaleProgram)
        glUniform1i(
            glGetUniformLocation(wallpaperScaleProgram, "wallpaperTexture"), 0
        )
        glUniform1i(
            glGetUniformLocation(wallpaperScaleProgram, "depthTexture"), 1
        )

        glUniform1i(
            glGetUniformLocation(wallpaperScaleProgram, "coverTexture"), 2
        )

        glUniform1f(
            glGetUniformLocation(wallpaperScaleProgram, "u_mode2"), 1.0f
        )

        glUniform1f(
            glGetUniformLocation(wallpaperScaleProgram, "u_BlendProgress"), 0.0f
        )

        glUniform1f(
            glGetUniformLocation(wallpaperScaleProgram, "u_LiveMode"), 0.0f
        )

        wallpaperMvpLoc = glGetUniformLocation(wallpaperScaleProgram, "scaleMVP")


        // These colours only apply until loadResources sets the resource gradient.
        gradientProgram = GlUtil.buildProgram(GRADIENT_VERTEX_SHADER, GRADIENT_FRAGMENT_SHADER)
        glUseProgram(gradientProgram)
        glUniform3f(
            glGetUniformLocation(gradientProgram, "startColor"),
            0.49411765F,
            0.29803923F,
            0.78431374F
        )
        glUniform3f(
            glGetUniformLocation(gradientProgram, "endColor"),
            0.84705883F,
            0.6901961F,
            0.19607843F
        )

        videoProgram = GlUtil.buildProgram(
            GlUtil.readAssetText(context, "glsl/video.vert"),
            GlUtil.readAssetText(context, "glsl/video.frag")
        )
        glUseProgram(videoProgram)
        glUniform1i(
            glGetUniformLocation(videoProgram, "u_LiveTex"), 0
        )
        // Must be read before genFrameBuffers chooses the attachment format.
        switch10BitOn = CwpManager.getInstance().liveRetrieverData.bitDepth == 10

        glUseProgram(0)
    }

    /**
     * Advances the transition and draws one frame in four passes: scaled masks into framebuffer 1,
     * the video frame into videoFBO, the cropped wallpaper and depth colour into framebuffer 2,
     * then gradient, wallpaper and optional depth layers onto the screen. When no stage is
     * running, a live photo is redrawn only during its animation, while other wallpapers keep
     * drawing with the last values.
     */
    override fun onDrawFrame(gl: GL10?) {
        super.onDrawFrame(gl)
        if (!isRending && isLivePhoto && !isLivePhotoRending) {
            return
        }

        if (isLivePhoto) {
            videoView?.stopAnimation()
        }

        // A one-frame stage jumps straight to the end values with every progress set to 1.
        if (isAnimInOneFrame) {
            LogUtils.debug(TAG, "First Frame!")
            processes.fill(1.0f)
            renderParams = ends
        } else {
            if (!isInterpolatorLoaded) return
            // Each value's progress is its curve applied to elapsed time minus delay over
            // duration; delays before a value starts hold it at progress 0.
            val curAnimTime = System.currentTimeMillis() - startTime
            when (curStage) {
                STAGE_BURN_AOD_DIS -> {
                    for (i in renderParams.indices) {
                        processes[i] = deBurnDisInterpolator.getInterpolation(
                            max(curAnimTime - delays[i], 0f) / durations[i]
                        )
                        renderParams[i] = starts[i] + (ends[i] - starts[i]) * processes[i]
                    }
                }

                STAGE_BURN_AOD_APPEAR -> {
                    for (i in renderParams.indices) {
                        processes[i] = deBurnAppearInterpolator.getInterpolation(
                            max(curAnimTime - delays[i], 0f) / durations[i]
                        )
                        renderParams[i] = starts[i] + (ends[i] - starts[i]) * processes[i]
                    }
                }

                else -> {
                    // Spring-curve values are clamped to the range between start and end. Example:
                    // start 1.0, end 3.3, progress 0.5 gives 2.15, and any value past 3.3 is cut
                    // back to 3.3.
                    for (i in renderParams.indices) {
                        processes[i] = curInterpolatorList[i].getInterpolation(
                            max(curAnimTime - delays[i], 0f) / durations[i]
                        )
                        renderParams[i] = starts[i] + (ends[i] - starts[i]) * processes[i]
                        renderParams[i] = MathUtil.clamp(
                            renderParams[i],
                            min(starts[i], ends[i]),
                            max(starts[i], ends[i])
                        )
                    }
                }
            }

            // j is 0 only for a video whose started flag is set while the view reports it is not
            // playing; video stages can only stop while j is non-zero.
            val j = if (isVideoType) {
                if (isVideoPlaying) {
                    if (videoView?.isVideoPlaying() != true) {
                        0
                    } else {
                        1
                    }
                } else {
                    1
                }
            } else {
                0
            }
            // A stage stops once the longest track's raw elapsed time reaches 1.1 times its
            // duration, unless a live-photo blend is running. Example: 800 ms with no delay stops
            // at 880 ms. The stopping frame returns without drawing.
            if ((curAnimTime - delays[maxDurationIndex]) / durations[maxDurationIndex] >= PROCESS_THRESHOLD &&
                (j != 0 || !isVideoType) && !isLivePhotoRending) {
                // On folded tablets a longest track still at progress 0 keeps the render going.
                if (
                    ScreenUtil.isCouiFoldedTablet(context) &&
                    processes[maxDurationIndex] == 0f) {
                    LogUtils.debug(TAG, "Abnormal ending, can not stop.")
                    return
                }
                isRending = false
                stateCallback?.onRenderStop(curStage)
                LogUtils.debug(TAG, "End stage： ${renderParams.contentToString()}")
                LogUtils.debug(TAG, "End process: ${processes.contentToString()}")
                return
            }

        }
        // Matrices and gradient alpha are rebuilt from the interpolated values before any pass
        // reads them.
        updateRenderParams()

        /** Create one frame with mask and depth **/
        // Create mask
        glBindFramebuffer(GL_FRAMEBUFFER, frameBuffers[1])
        glClearColor(0f, 0f, 0f, 0f)
        glClear(GL_COLOR_BUFFER_BIT)

        // The mask pass scales and moves the inverted masks from attachments 0 and 1 into
        // attachments 2 and 3.
        glUseProgram(maskScaleProgram)
        glUniformMatrix4fv(
            scaleMvpLoc, 1, false, maskMatrix, 0
        )
        glActiveTexture(GL_TEXTURE0)
        glBindTexture(GL_TEXTURE_2D, texAttachments[0])
        glActiveTexture(GL_TEXTURE1)
        glBindTexture(GL_TEXTURE_2D, texAttachments[1])
        renderQuad()

        if (isVideoType) {
            if (videoTextureId == 0) {
                LogUtils.error(TAG, "Invalid video texture ID!")
                return
            }
            // Latches the newest decoded frame into the external texture; it has to run on this GL
            // thread before the texture is drawn.
            videoSurfaceTexture?.updateTexImage()
            glBindFramebuffer(GL_FRAMEBUFFER, videoFBO[0])
            glClearColor(0f, 0f, 0f, 0f)
            glClear(GL_COLOR_BUFFER_BIT)

            glUseProgram(videoProgram)
            glActiveTexture(GL_TEXTURE0)
            glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, videoTextureId)
            renderQuad()
        }

        // Create background
        glBindFramebuffer(GL_FRAMEBUFFER, frameBuffers[2])
        glClearColor(0f, 0f, 0f, 0f)
        glClear(GL_COLOR_BUFFER_BIT)

        // The wallpaper pass writes the cropped wallpaper to attachment 4 and the cropped depth
        // image to attachment 5.
        glUseProgram(wallpaperScaleProgram)
        val matrixLocation = glGetUniformLocation(wallpaperScaleProgram, "u_matrix")
        // u_matrix packs 1 over uv scale, 1 over uv scaleY, and the uv offsets; the vertex shader
        // adds the offsets and then multiplies by the inverse scales. Example: scale 0.5 and
        // offset 0.1 map coordinate 0 to 0.2.
        glUniform4f(matrixLocation, 1 / renderParams[5], 1 / renderParams[10], renderParams[6], renderParams[7])
        glUniformMatrix4fv(wallpaperMvpLoc, 1, false, wallpaperMatrix, 0)
        glActiveTexture(GL_TEXTURE0)
        // Once a video frame has arrived the converted video is sampled; before that the static
        // wallpaper texture fills in.
        glBindTexture(
            GL_TEXTURE_2D,
            if (isVideoType && !isFirstFrame) {
                videoFBOAttachment[0]
            } else {
                textures[0]
            }
        )
        glActiveTexture(GL_TEXTURE1)
        glBindTexture(GL_TEXTURE_2D, textures[2])

        // The cover and blend progress are set only for live photos; u_mode2 and u_LiveMode are
        // refreshed every frame.
        if (isLivePhoto) {
            glActiveTexture(GL_TEXTURE2)
            glBindTexture(GL_TEXTURE_2D, coverTextureId)
            glUniform1f(glGetUniformLocation(wallpaperScaleProgram,"u_BlendProgress"), liveBlendProcess)
        }
        glUniform1f(glGetUniformLocation(wallpaperScaleProgram,"u_mode2"), uMode)

        glUniform1f(glGetUniformLocation(wallpaperScaleProgram,"u_LiveMode"), uLiveMode)

        renderQuad()

        // Create desktop texture
        glBindFramebuffer(GL_FRAMEBUFFER, 0)
        // The screen is cleared and covered with the gradient, whose alpha is render param 9
        // except where updateRenderParams forces it.
        glClearColor(0f, 0f, 0f, 0f)
        glClear(GL_COLOR_BUFFER_BIT)
        // Draw gradient background
        glUseProgram(gradientProgram)
        glUniform1f(
            glGetUniformLocation(gradientProgram, "u_alpha"),
            gradientColorAlpha
        )
        renderQuad()

        // Premultiplied alpha blending for the wallpaper layers
        glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA)

        // The final shader multiplies colour by mask alpha and the state alpha, so its output is
        // premultiplied, which is why the blend function above uses ONE for the source.
        glUseProgram(finalProgram)
        glUniform1f(
            glGetUniformLocation(finalProgram, "u_alpha"),
            renderParams[8]
        )
        // The wallpaper layer combines attachment 4 with the scaled wallpaper mask in attachment
        // 2.
        glActiveTexture(GL_TEXTURE0)
        glBindTexture(GL_TEXTURE_2D, texAttachments[4])
        glActiveTexture(GL_TEXTURE1)
        glBindTexture(GL_TEXTURE_2D, texAttachments[2])
        renderQuad()

        // The depth layer is drawn over the wallpaper, using attachment 5 and the scaled depth
        // mask in attachment 3.
        if (depthOn) {
            glActiveTexture(GL_TEXTURE0)
            glBindTexture(GL_TEXTURE_2D, texAttachments[5])
            glActiveTexture(GL_TEXTURE1)
            glBindTexture(GL_TEXTURE_2D, texAttachments[3])
            renderQuad()
        }

        glUseProgram(0)
        // Recover wallpaper texture blend
        glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA)
        // One Frame
        if (isAnimInOneFrame) {
            // As in the timed stop, a folded tablet whose longest track is at progress 0 does not
            // end the stage.
            if (ScreenUtil.isCouiFoldedTablet(context) &&
                processes[maxDurationIndex] == 0f) {
                LogUtils.debug("GraffitiRenderer", "Abnormal ending, can not stop.")
                return
            }
            // Video wallpapers keep isAnimInOneFrame set, so later frames keep drawing with the
            // end values and never go through the timed stop.
            if (!isVideoType) {
                isAnimInOneFrame = false
                isRending = false
                stateCallback?.onRenderStop(curStage)
            }
            LogUtils.debug(TAG, "End stage： ${renderParams.contentToString()}")
            LogUtils.debug(TAG, "End process: ${processes.contentToString()}")
        }
    }

    /**
     * Rebuilds size-dependent GL state. A size that only swaps orientation frees the framebuffers
     * only on tablets; any other size change frees them. Phones in landscape store the dimensions
     * swapped, so their stored width is the short side. genFrameBuffers then rebuilds whatever was
     * freed.
     */
    override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
        super.onSurfaceChanged(gl, width, height)
        // Example: stored width 1080 and a new 2400x1080 surface count as a swap.
        if (scrWidth == width || scrWidth == height) {
            LogUtils.debug(TAG, "Landscape Vertical exchanged.")
            // When landscape and vertical screen exchanged, only pad
            // and folded tablet need to regenerate frameBuffers.
            if (ScreenUtil.isTablet() || ScreenUtil.isCouiFoldedTablet(context)) {
                releaseFrameBuffers()
            }
        } else {
            LogUtils.debug(TAG, "Pixel changed.")
            // When pixel changed, need to recreate frameBuffers.
            releaseFrameBuffers()
        }
        if (ScreenUtil.isTablet() || ScreenUtil.isCouiFoldedTablet(context) || width <= height) {
            scrWidth = width
            scrHeight = height
        } else {
            scrWidth = height
            scrHeight = width
        }
        LogUtils.error(TAG, "Init width: $scrWidth, height: $scrHeight")
        // Tablets switch params and mask indices before genFrameBuffers, so the mask build that
        // genFrameBuffers runs uses the new orientation's masks.
        if (ScreenUtil.isTablet()) {
            setRenderParamByOrientation(scrWidth, scrHeight)
            updateMaskScale()
            renderScaleWallpaper()
            desktopRenderParams?.maskScale = maskScale
        }
        genFrameBuffers()
        // Refreshes the clock offset and stores the AOD content height for the current density.
        updateClockState(isDualClockOpen)
        SuperWallpaperUtils.setAodHeight(context, dualClockOffset + PHOTO_CONTENT_HEIGHT, wallpaperDensity)
        glViewport(0, 0, scrWidth, scrHeight)
    }

    /**
     * Only video wallpapers forward the scene id to the video view.
     */
    fun onUiStateChanged(lastState: Int) {
       if (isVideoType) {
           videoView?.onSceneIdChanged(lastState)
           lastUiState = lastState
       }
    }

    fun onVisibilityChanged(isVisible: Boolean) {
        if (isVideoType) {
            videoView?.onVisibleChange(isVisible)
        }
    }

    override fun release() {
        super.release()
        releaseGLResource()
        releaseBitmapResource()
    }

    /**
     * Recycles every resource bitmap and clears the references; afterwards depth checks and
     * texture uploads from the resource find nothing.
     */
    override fun releaseBitmapResource() {
        LogUtils.debug(TAG, "PhotoFrame release Resource bitmaps.")
        SuperWallpaperUtils.releaseBitmap(resource?.wallpaperBitmap)
        SuperWallpaperUtils.releaseBitmap(resource?.depthBitmap)
        SuperWallpaperUtils.releaseBitmap(resource?.wallpaperMaskBitmap)
        SuperWallpaperUtils.releaseBitmap(resource?.depthMaskBitmap)
        SuperWallpaperUtils.releaseBitmap(resource?.originWallpaper)
        SuperWallpaperUtils.releaseBitmap(resource?.originDepthWallpaper)
        SuperWallpaperUtils.releaseBitmap(resource?.coverBitmap)
        resource?.wallpaperBitmap = null
        resource?.depthBitmap = null
        resource?.wallpaperMaskBitmap = null
        resource?.depthMaskBitmap = null
        resource?.originWallpaper = null
        resource?.originDepthWallpaper = null
        resource?.coverBitmap = null
    }

    /**
     * Releases only the bitmaps that were not uploaded: old-version resources drop the origin
     * images, newer ones drop wallpaperBitmap and depthBitmap.
     */
    override fun releaseFoldDeviceBitmapResource() {
        LogUtils.debug(TAG, "FoldDevice PhotoFrame release Resource bitmaps.")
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
     * Deletes all textures, framebuffers and programs and zeroes their names, so the guards in
     * genFrameBuffers and loadResources treat them as absent, then tears down the video player.
     */
    override fun releaseGLResource() {
        super.release()
        if (textures[0] != 0) {
            GLES20.glDeleteTextures(TEXTURE_NUMBER, textures, 0)
            textures.fill(0)
        }
        releaseFrameBuffers()
        if (finalProgram != 0) {
            GLES20.glDeleteProgram(finalProgram)
            finalProgram = 0
        }
        if (createMaskProgram != 0) {
            GLES20.glDeleteProgram(createMaskProgram)
            createMaskProgram = 0
        }
        if (gradientProgram != 0) {
            GLES20.glDeleteProgram(gradientProgram)
            gradientProgram = 0
        }
        if (maskScaleProgram != 0) {
            GLES20.glDeleteProgram(maskScaleProgram)
            maskScaleProgram = 0
        }
        if (wallpaperScaleProgram != 0) {
            GLES20.glDeleteProgram(wallpaperScaleProgram)
            wallpaperScaleProgram = 0
        }
        if (videoProgram != 0) {
            GLES20.glDeleteProgram(videoProgram)
            videoProgram = 0
        }
        if (videoTextureId != 0) {
            GLES20.glDeleteTextures(1, intArrayOf(videoTextureId), 0)
            videoTextureId = 0
        }
        if (coverTextureId != 0) {
            GLES20.glDeleteTextures(1, intArrayOf(coverTextureId), 0)
            coverTextureId = 0
        }
        videoFrameCallback = null
        releaseVideoResource()
    }

    /**
     * Converts an AOD content height in pixels into a vertical offset in clip space, between -1
     * and 1. Example: height 800 on a 2400 px side with the 0.148 margin and no dual clock gives
     * 800/2400*2 - 1 + 0.148 ≈ -0.185. With updateParams it also rebuilds the reappear target from
     * the current lock crop.
     */
    override fun setAodHeight(height: Int, updateParams: Boolean) {
        val dualClockOffset = if (isDualClockOpen == 1) DUAL_CLOCK_TOP_MARGIN_OFFSET else 0f
        LogUtils.debug(
            TAG,
            "screenHeight:${ScreenUtil.getScreenHeight(context)} device type:${ScreenUtil.getFoldingMode(context)}")
        val virtualY = ScreenUtil.getOrderedScreenSize(context).second.toFloat()

        val topMargin = if (resource?.hasComponent == true) {
            0.103f
        } else {
            PHOTO_TOP_MARGIN
        }

        aodMoveUpOffset = height / virtualY * 2 - 1 + topMargin + dualClockOffset
        absoluteMoveUp = aodMoveUpOffset
        LogUtils.debug(TAG, "aodMoveUpOffset: $aodMoveUpOffset")
        if (updateParams) {
            newAodRenderParams = RenderParams.PhotoFrameRenderParams(
                0.5f,
                0.0f,
                aodMoveUpOffset,
                0.5f,
                aodMoveUpOffset,
                lockRenderParams?.uvScale ?: 1.0f,
                lockRenderParams?.uvTransX ?: 0.0f,
                lockRenderParams?.uvTransY ?: 0.0f,
                1.0f,
                0.0f,
                lockRenderParams?.uvScaleY ?: 1.0f
            )
        }
    }

    /**
     * Selects portrait or landscape params and mask textures by comparing the given size; a zero
     * width or height falls back to the screen size. Landscape uses the other* params, which only
     * tablets compute, and the replacement masks in slots 4 and 5.
     */
    override fun setRenderParamByOrientation(width: Int, height: Int) {
        val curWidth = width.takeIf { it != 0 } ?: ScreenUtil.getScreenWidth(context)
        val curHeight = height.takeIf { it != 0 } ?: ScreenUtil.getScreenHeight(context)

        if (curWidth < curHeight) {
            lockRenderParams = mainLockRendererParams
            desktopRenderParams = mainDeskRendererParams
            curWallpaperMaskIndex = 1
            curDepthMaskIndex = 3
            depthOn = padVerShowDepth
        } else {
            lockRenderParams = otherLockRendererParams
            desktopRenderParams = otherDeskRendererParams
            curWallpaperMaskIndex = 4
            curDepthMaskIndex = 5
            depthOn = padHorzShowDepth
        }
    }

    /**
     * The cast throws ClassCastException for any other resource type; loading runs immediately.
     */
    override fun setSuperWallpaperResource(resource: SuperWallpaperResource) {
        LogUtils.error(TAG, "setPhotoFrameResource -> $resource")
        this.resource = resource as PhotoFrameResource
        loadResources()
    }

    fun setVideoFrameCallback(callback: VideoFrameCallback) {
        videoFrameCallback = callback
    }

    /**
     * Sets up the arrays for one transition and starts the clock; onDrawFrame does the rest.
     * Before resources are loaded it reports a stop at once. A stage that arrives while another
     * runs starts from the point the running one reached, with durations shortened by the progress
     * already made.
     */
    override fun startStage(curStage: Int, isAnimInOneFrame: Boolean) {
        LogUtils.debug(TAG, "Set PhotoFrameRenderer stage $curStage")
        if (!resourceLoaded) {
            LogUtils.error(TAG, "Resources have not been initialized!")
            stateCallback?.onRenderStop(curStage)
            return
        }
        // Stages that start anywhere other than AOD rebuild the AOD target from the current lock
        // crop and absoluteMoveUp; stages leaving AOD keep the params already in use.
        if (curStage != STAGE_BURN_AOD_APPEAR &&
            curStage != STAGE_BURN_AOD_DIS &&
            curStage != STAGE_AOD_TO_DESKTOP &&
            curStage != STAGE_AOD_TO_LOCK) {
            aodRenderParams = RenderParams.PhotoFrameRenderParams(
                0.5f, 0f, absoluteMoveUp, 0.5f,
                absoluteMoveUp, lockRenderParams?.uvScale ?: 1.0f,
                lockRenderParams?.uvTransX ?: 0f,
                lockRenderParams?.uvTransY ?: 0f,
                1.0f,
                0f, lockRenderParams?.uvScaleY ?: 1.0f)
        }
        this.curStage = curStage
        this.isAnimInOneFrame = isAnimInOneFrame

        delays.fill(0f)
        aodRenderParams = resolveRenderParams(TYPE_AOD, aodRenderParams)
        lockRenderParams = resolveRenderParams(TYPE_LOCK, lockRenderParams)
        desktopRenderParams =
            resolveRenderParams(TYPE_DESK, desktopRenderParams)
        // Configure animation parameter
        when (curStage) {
            // Times are in milliseconds and springParams feed the per-value curves built in
            // loadInterpolator.
            STAGE_AOD_TO_LOCK -> {
                starts = aodRenderParams!!.param2Array()
                ends = lockRenderParams!!.param2Array()
                durations = floatArrayOf(
                    800f, 800f, 800f, 800f, 800f, 800f, 800f, 800f, 800f, 500f, 800f
                )
                springParams =
                    doubleArrayOf(0.6, 0.6, 0.6, 0.6, 0.6, 0.6, 0.6, 0.6, 0.6, 0.5, 0.6)
            }

            STAGE_LOCK_TO_AOD -> {
                starts = lockRenderParams!!.param2Array()
                ends = aodRenderParams!!.param2Array()
                durations = floatArrayOf(
                    800f, 800f, 800f, 800f, 800f, 800f, 800f, 800f, 800f, 500f, 800f
                )
                springParams =
                    doubleArrayOf(0.6, 0.6, 0.6, 0.6, 0.6, 0.6, 0.6, 0.6, 0.6, 0.5, 0.6)
            }

            STAGE_LOCK_TO_DESKTOP -> {
                starts = lockRenderParams!!.param2Array()
                ends = desktopRenderParams!!.param2Array()
                durations = floatArrayOf(
                    1100f,  //wallpaper scale
                    1100f,  //wallpaper translateX
                    1100f,  //wallpaper translateY
                    800f,   //mask scale
                    800f,   //mask translateY
                    800f,   //uv scale
                    800f,   //uv translateX
                    800f,   //uv translateY
                    800f,   //alpha
                    500f,   //gradient alpha
                    800f    //uv scaleY
                )
                // With a styled resource the wallpaper scale finishes in 550 ms, ahead of the
                // other values.
                if (resource?.useStyle == true) {
                    durations[0] = 550f
                }
                springParams =
                    doubleArrayOf(0.8, 0.8, 0.8, 0.7, 0.7, 0.7, 0.7, 0.7, 0.7, 0.5, 0.7)
            }

            STAGE_AOD_TO_DESKTOP -> {
                starts = aodRenderParams!!.param2Array()
                ends = desktopRenderParams!!.param2Array()
                durations = floatArrayOf(
                    500f,   //wallpaper scale
                    500f,   //wallpaper translateX
                    500f,   //wallpaper translateY
                    1100f,  //mask scale
                    1100f,  //mask translateY
                    1100f,  //uv scale
                    1100f,  //uv translateX
                    1100f,  //uv translateY
                    1100f,  //alpha
                    500f,   //gradient alpha
                    1100f   //uv scaleY
                )
                springParams =
                    doubleArrayOf(0.5, 0.5, 0.5, 0.8, 0.8, 0.8, 0.8, 0.8, 0.8, 0.5, 0.8)
            }

            STAGE_DESKTOP_TO_AOD -> {
                starts = desktopRenderParams!!.param2Array()
                ends = aodRenderParams!!.param2Array()
                durations = floatArrayOf(
                    817f, 800f, 800f, 750f, 450f, 817f, 800f, 800f, 800f, 500f, 817f
                )
                springParams =
                    doubleArrayOf(0.6, 0.6, 0.6, 0.5, 0.5, 0.6, 0.6, 0.6, 0.6, 0.5, 0.6)
            }

            // Only alpha animates, from 1 to 0 over 667 ms; the other values keep the same start
            // and end and get 1 ms durations, so the alpha track defines the stage length.
            STAGE_BURN_AOD_DIS -> {
                starts = aodRenderParams!!.param2Array()
                ends = aodRenderParams!!.param2Array()
                starts[8] = 1.0f
                ends[8] = 0.0f
                durations.fill(1f)
                durations[8] = 667f
                springParams[8] = 0.4
            }

            // The reappear stage switches the AOD params to newAodRenderParams and fades alpha
            // from 0 to 1 over 1000 ms; newAodRenderParams must be set beforehand.
            STAGE_BURN_AOD_APPEAR -> {
                aodRenderParams = newAodRenderParams
                starts = newAodRenderParams!!.param2Array()
                ends = newAodRenderParams!!.param2Array()
                durations.fill(1f)
                starts[8] = 0.0f
                ends[8] = 1.0f
                durations[8] = 1000f
                springParams[8] = 0.4
            }

            STAGE_DESKTOP_TO_LOCK -> {
                starts = desktopRenderParams!!.param2Array()
                ends = lockRenderParams!!.param2Array()
                durations = floatArrayOf(
                    817f, 800f, 800f, 750f, 450f, 817f, 800f, 800f, 800f, 500f, 817f
                )
                springParams =
                    doubleArrayOf(0.6, 0.6, 0.6, 0.5, 0.5, 0.6, 0.6, 0.6, 0.6, 0.5, 0.6)
            }

            else -> LogUtils.debug(TAG, "Start error animation type!")
        }
        // The stop test watches the track with the largest duration plus delay; ties go to the
        // first. Example: lock to desktop picks index 0 at 1100 ms, but with a styled resource
        // (550 ms) it picks index 1.
        val index = durations.withIndex().maxBy { p -> p.value + delays[p.index] }
        maxDurationIndex = index.index
        // Check the current state. Reset the process if not blocked; otherwise, adjust it.
        if (!isRending) {
            processes.fill(0f)
        } else {
            LogUtils.debug(TAG, "Last photoFrame animation is blocked by $curStage.")
            for (i in processes.indices) {
                // Each start moves along the new path by one minus the old progress. Example:
                // interrupting lock to desktop at progress 0.3 with desktop to lock starts 30% of
                // the way from lock toward desktop, the point the old stage reached, and an 800 ms
                // track shrinks to 240 ms.
                starts[i] = starts[i] + (ends[i] - starts[i]) * (1.0f - processes[i])
                durations[i] *= processes[i]
            }
            // A nearly finished or unstarted old stage would leave almost no time, so every track
            // gets at least 60 ms.
            if (durations[maxDurationIndex] < 60.0f) {
                durations.fill(60.0f)
            }
        }

        // The usual stages take fresh end arrays from the target params; burn-in and
        // desktop-to-lock stages keep the arrays built above.
        ends = when (this.curStage) {
            STAGE_AOD_TO_LOCK -> lockRenderParams!!.param2Array()
            STAGE_LOCK_TO_AOD -> aodRenderParams!!.param2Array()
            STAGE_LOCK_TO_DESKTOP, STAGE_AOD_TO_DESKTOP -> desktopRenderParams!!.param2Array()
            STAGE_DESKTOP_TO_AOD -> aodRenderParams!!.param2Array()
            else -> ends
        }

        loadInterpolator(curStage)
        alphaInterpolator = CubicBezier(renderParams[9].toDouble(), 0.0)

        isRending = true
        startTime = System.currentTimeMillis()
        // Burn-in stages report 300 ms more than their longest track to the callback.
        var maxTime: Float =
            durations[maxDurationIndex].takeIf {
                curStage != STAGE_BURN_AOD_DIS && curStage != STAGE_BURN_AOD_APPEAR
            } ?: (durations[maxDurationIndex] + 300f)

        stateCallback?.onRenderStart(
            curStage,
            maxTime,
            isAnimInOneFrame
        )
        LogUtils.debug(TAG, "Start params: ${starts.contentToString()}")
        LogUtils.debug(TAG, "End params: ${ends.contentToString()}")
    }

    /**
     * Sets the dual-clock content offset, 40 units when the clock state is 1, and stores the AOD
     * content height. When CwpManager's sourceType differs from the newly scaled height,
     * onSurfaceViewCreated is reported.
     */
    override fun updateClockState(isDualClockOpen: Int) {
        super.updateClockState(isDualClockOpen)
        dualClockOffset = when (isDualClockOpen) {
            1 -> DUAL_CLOCK_CONTENT_OFFSET
            else -> 0f
        }
        val oldHeight = CwpManager.getInstance().sourceType
        val newHeight = ContextUtils.scaleDimen(context, dualClockOffset + PHOTO_CONTENT_HEIGHT, wallpaperDensity).toInt()
        SuperWallpaperUtils.setAodHeight(context, dualClockOffset + PHOTO_CONTENT_HEIGHT, wallpaperDensity)
        
        if (oldHeight != newHeight) {
            stateCallback?.onSurfaceViewCreated()
        }
    }

    /**
     * Uploads all resource images and derives everything that depends on them, in an order the
     * steps rely on. The video setup reads the cover bitmap, depth state reads bitmap presence,
     * and the masks and params are built before the bitmaps are released. It ends by marking
     * resources loaded and reporting onSurfaceViewCreated. It issues GL calls, so it runs where
     * the GL context is current.
     */
    private fun loadResources() {
        wallpaperDensity = ContextUtils.getDisplayDensityDpi(context)
        createColorfulVideo(resource?.videoPath, resource?.coverPath)
        LogUtils.debug("GraffitiRenderer", "loadResources density:$wallpaperDensity")
        if (textures[0] != 0) {
            glDeleteTextures(TEXTURE_NUMBER, textures, 0)
            textures.fill(0)
        }
        // Regenerate wallpaper texture
        if (resource?.originWallpaper != null) {
            // A resource with an origin wallpaper counts as new version; isOldVersion then steers
            // depth, params and bitmap release.
            isOldVersion = false
            textures[0] = createTextureByBitmap(resource?.originWallpaper)
            imgWidth = resource?.originWallpaper?.width ?: scrWidth
            imgHeight = resource?.originWallpaper?.height ?: scrHeight
            LogUtils.debug(TAG, "from originWallpaper: width: ${imgWidth}, height: ${imgHeight}")
        } else {
            isOldVersion = true
            textures[0] = createTextureByBitmap(resource?.wallpaperBitmap)
            imgWidth = resource?.wallpaperBitmap?.width ?: scrWidth
            imgHeight = resource?.wallpaperBitmap?.height ?: scrHeight
            LogUtils.debug(TAG, "from wallpaperBitmap: width: ${imgWidth}, height: ${imgHeight}")
        }
        // A zero image dimension falls back to the screen size, so the divisions in the crop and
        // ratio maths always have a non-zero image size.
        if (imgWidth == 0 || imgHeight == 0) {
            imgWidth = scrWidth
            imgHeight = scrHeight
        }
        // The ratio uniform depends on the image size just read.
        renderScaleWallpaper()
        textures[1] = createTextureByBitmap(resource?.wallpaperMaskBitmap)
        if (ScreenUtil.isTablet()) {
            textures[4] = createTextureByBitmap(resource?.wallpaperMaskReplaceBitmap)
        }

        // 初始化depth
        depthOn = getDepthState()
        if (depthOn) {
            LogUtils.debug(TAG, "PhotoFrameRenderer Depth ON.")
            if (isOldVersion) {
                textures[2] = createTextureByBitmap(resource?.depthBitmap)
                LogUtils.debug(
                    TAG, "depthBitmap: width: ${resource?.depthBitmap?.width}, "
                        + "height: ${resource?.depthBitmap?.height}")
            } else {
                textures[2] = createTextureByBitmap(resource?.originDepthWallpaper)
                LogUtils.debug(
                    TAG, "originDepthWallpaper: width: ${resource?.originDepthWallpaper?.width}, "
                            + "height: ${resource?.originDepthWallpaper?.height}"
                )
            }
            textures[3] = createTextureByBitmap(resource?.depthMaskBitmap)
            if (ScreenUtil.isTablet()) {
                textures[5] = createTextureByBitmap(resource?.depthMaskReplaceBitmap)
            }
        } else {
            LogUtils.debug(TAG, "PhotoFrameRenderer Depth OFF.")
            // Slots that were never filled hold 0, which glDeleteTextures ignores.
            val delTextures = intArrayOf(textures[2], textures[3], textures[5])
            GLES20.glDeleteTextures(DEPTH_OFF_RELEASE_NUM, delTextures, 0)
            textures[2] = 0
            textures[3] = 0
            textures[5] = 0
        }
        setPadDepthState()
        // Missing or empty colours fall back to black; Color.parseColor throws
        // IllegalArgumentException for any other malformed string.
        startColor = resource?.colorGradientStart ?: "#000000"
        if (startColor.isEmpty()) {
            LogUtils.error(TAG, "startColor is empty")
            startColor = "#000000"
        }
        endColor = resource?.colorGradientEnd ?: "#000000"
        if (endColor.isEmpty()) {
            LogUtils.error(TAG, "endColor is empty")
            endColor = "#000000"
        }
        val colorStart = Color.parseColor(startColor)
        val colorEnd = Color.parseColor(endColor)
        glUseProgram(gradientProgram)
        // The resource's start colour is written to the shader's endColor uniform and its end
        // colour to startColor; the shader takes startColor where the texture y coordinate is 0.
        glUniform3f(
            GLES20.glGetUniformLocation(gradientProgram, "endColor"),
            Color.red(colorStart) / COLOR_FULL,
            Color.green(colorStart) / COLOR_FULL,
            Color.blue(colorStart) / COLOR_FULL
        )
        glUniform3f(
            GLES20.glGetUniformLocation(gradientProgram, "startColor"),
            Color.red(colorEnd) / COLOR_FULL,
            Color.green(colorEnd) / COLOR_FULL,
            Color.blue(colorEnd) / COLOR_FULL
        )
        glUseProgram(0)
        // Needs framebuffer 0 to exist; when it does not yet, genFrameBuffers rebuilds the masks
        // later because resourceLoaded is then true.
        createMaskTexture()
        initWallpaperRenderParam()

        SuperWallpaperUtils.setAodHeight(context, dualClockOffset + PHOTO_CONTENT_HEIGHT, wallpaperDensity)
        // Folded tablets keep the bitmaps that were uploaded; other devices drop them all.
        if (ScreenUtil.isCouiFoldedTablet(context)) {
            releaseFoldDeviceBitmapResource()
        } else {
            releaseBitmapResource()
        }
        resourceLoaded = true
        stateCallback?.onSurfaceViewCreated()
    }

    /**
     * Sets the vertical uv ratio so the image's aspect matches the screen at full width. Phones in
     * landscape get their stored dimensions swapped in place first. Example: a 1080x2400 image on
     * a 1080x2340 screen gives 2340 / (2400 / 1.0) = 0.975.
     */
    private fun renderScaleWallpaper() {
        var scaleY = 1f
        LogUtils.debug(TAG, "imageWith: $imgWidth, imageHeight: $imgHeight, width: $scrWidth, height: $scrHeight")
        // 平板做特殊处理
        if (!ScreenUtil.isTablet() && !ScreenUtil.isCouiFoldedTablet(context) && scrWidth > scrHeight) {
            // 水平显示,壁纸按竖屏尺寸生成
            // 这种情况，横竖屏按竖屏生成然后交换宽高
            val temp = scrWidth
            scrWidth = scrHeight
            scrHeight = temp
        }

        if (imgWidth > 0 && imgHeight > 0) {
            val ratioX = if (scrWidth != 0) imgWidth.toFloat() / scrWidth.toFloat() else 1f
            scaleY = if (imgHeight != 0) {
                scrHeight.toFloat() / (imgHeight.toFloat() / ratioX)
            } else 1f
        }

        glUseProgram(wallpaperScaleProgram)
        glUniform2f(glGetUniformLocation(wallpaperScaleProgram, "u_ratio"), 1f, scaleY)
        LogUtils.debug(TAG, "Wallpaper Ratio X: ${1f}, Y: $scaleY")
        glUseProgram(0)
    }

    /**
     * Chooses the desktop mask scale by device state and enlarges it when the resource has a
     * component. Example: a phone with a component gets 3.3 + 0.5 = 3.8, and a separate-soft
     * device adds another 1.0.
     */
    private fun updateMaskScale() {
        maskScale = if (ScreenUtil.isTablet() &&
            ScreenUtil.getOrientation(context) == Configuration.ORIENTATION_LANDSCAPE) {
            PAD_LANDSCAPE_MASK_SCALE
        } else if (ScreenUtil.isFolded(context)) {
            UNFOLD_MASK_SCALE
        } else {
            NORMAL_MASK_SCALE
        }
        if (resource?.hasComponent == true) {
            maskScale += COMPONENT_MASK_ADD
            if (ScreenUtil.isSeparateSoftDevice()) {
                maskScale += WHITE_SWAN_MASK_SCALE
            }
        }
    }

    private fun updateRenderParams() {
        android.opengl.Matrix.setIdentityM(wallpaperMatrix, 0)
        android.opengl.Matrix.setIdentityM(maskMatrix, 0)

        // Translate then scale yields a matrix that scales the quad about its centre before moving
        // it, so the translation is not multiplied by the scale.
        android.opengl.Matrix.translateM(wallpaperMatrix, 0, renderParams[1], renderParams[2], 0f)
        android.opengl.Matrix.scaleM(wallpaperMatrix, 0, renderParams[0], renderParams[0], 1.0f)

        android.opengl.Matrix.translateM(maskMatrix, 0, 0f, renderParams[4], 0f)
        android.opengl.Matrix.scaleM(maskMatrix, 0, renderParams[3], renderParams[3], 1.0f)

        // Lock-to-desktop holds the gradient fully visible and desktop-to-AOD hides it, whatever
        // param 9 interpolates to.
        gradientColorAlpha = when (curStage) {
            STAGE_LOCK_TO_DESKTOP -> 1.0f
            STAGE_DESKTOP_TO_AOD -> 0f
            else -> renderParams[9]
        }
    }

    /**
     * Zeroing the name arrays lets genFrameBuffers rebuild them on its next call.
     */
    private fun releaseFrameBuffers() {
        LogUtils.debug(TAG, "PhotoFrame release FrameBuffers.")
        GLES20.glDeleteTextures(ATTACHMENT_NUMBER, texAttachments, 0)
        texAttachments.fill(0)
        GLES20.glDeleteFramebuffers(FRAMEBUFFER_NUMBER, frameBuffers, 0)
        frameBuffers.fill(0)
        glDeleteTextures(1, videoFBOAttachment, 0)
        videoFBOAttachment.fill(0)
        glDeleteFramebuffers(1, videoFBO, 0)
        videoFBO.fill(0)
    }

    /**
     * Stops the frame listener before releasing the texture, so no callback fires on a released
     * object, and unregisters the display listener so the next video setup registers a fresh one.
     */
    private fun releaseVideoResource() {
        videoSurfaceTexture?.setOnFrameAvailableListener(null)
        videoSurfaceTexture?.release()
        videoSurface?.release()
        videoView?.release()

        videoSurface = null
        videoView = null
        isVideoPlaying = false
        displayManager?.unregisterDisplayListener(displayListener)
        displayManager = null
        displayListener = null
    }

    companion object {
        private const val TAG = "PhotoFrameRenderer"

        // Shader
        const val FINAL_VERTEX_SHADER = "#version 300 es" + """
            precision highp float;
            layout (location = 0) in vec3 aPos;
            layout (location = 1) in vec2 aTexCoord;
            out vec2 TexCoord;
            
            void main() {
                TexCoord = vec2(aTexCoord.x, 1.0 - aTexCoord.y);
                vec4 pos = vec4(aPos, 1.0);
                gl_Position = pos;
            }
        """
        /**
         * Multiplies the sampled colour by the mask alpha and the state alpha, giving
         * premultiplied output for the ONE, ONE_MINUS_SRC_ALPHA blend.
         */
        const val FINAL_FRAGMENT_SHADER = "#version 300 es" + """
            precision highp float;
            
            uniform sampler2D texWallpaper;
            uniform sampler2D texMask;
            uniform float u_alpha;
            in vec2 TexCoord;            
            out vec4 FragColor;
            
            void main() {
                vec4 maskColor = texture(texMask, TexCoord);
                float alpha = maskColor.a;
                FragColor = texture(texWallpaper, TexCoord);
                FragColor *= alpha;
                FragColor *= u_alpha;
            }
        """
        const val CREATE_MASK_VERTEX_SHADER = "#version 300 es" + """
            precision highp float;
            layout (location = 0) in vec3 aPos;
            layout (location = 1) in vec2 aTexCoord;
            out vec2 TexCoord;
            
            void main() {
                TexCoord = aTexCoord;
                vec4 pos = vec4(aPos, 1.0);
                gl_Position = pos;
            }
        """
        /**
         * Inverts the alpha of both masks so the stored masks are opaque where the source masks
         * were transparent.
         */
        const val CREATE_MASK_FRAGMENT_SHADER = "#version 300 es" + """
            precision highp float;
            
            layout (location = 0) out vec4 maskFragColor;
            layout (location = 1) out vec4 depthMaskFragColor;
            
            uniform sampler2D maskTexture;
            uniform sampler2D depthMaskTexture;
            in vec2 TexCoord;
           
            void main() {
                maskFragColor = texture(maskTexture, TexCoord);
                maskFragColor.a = 1.0 - maskFragColor.a;
                
                depthMaskFragColor = texture(depthMaskTexture, TexCoord);
                depthMaskFragColor.a = 1.0 - depthMaskFragColor.a;
            }
        """
        const val SCALE_VERTEX_SHADER = "#version 300 es" + """
            precision highp float;
            layout (location = 0) in vec3 aPos;
            layout (location = 1) in vec2 aTexCoord;
            out vec2 TexCoord;
            
            uniform mat4 scaleMVP;
            void main() {
                TexCoord = aTexCoord;
                vec4 pos = scaleMVP * vec4(aPos, 1.0);
                gl_Position = pos;
            }
        """
        /**
         * Copies both masks unchanged; the scaleMVP transform in the vertex stage does the
         * scaling.
         */
        const val SCALE_FRAGMENT_SHADER = "#version 300 es" + """
            precision highp float;
            
            layout (location = 0) out vec4 maskFragColor;
            layout (location = 1) out vec4 depthMaskFragColor;
            
            uniform sampler2D maskTexture;
            uniform sampler2D depthMaskTexture;
            in vec2 TexCoord;
           
            void main() {
                maskFragColor = texture(maskTexture, TexCoord);
                // maskFragColor.a = 1.0 - maskFragColor.a;
                
                depthMaskFragColor = texture(depthMaskTexture, TexCoord);
                // depthMaskFragColor.a = 1.0 - depthMaskFragColor.a;
            }
        """
        /**
         * Computes (uv with y times ratio, plus the uv offsets) times the inverse uv scales, and
         * passes the mode through to the fragment stage.
         */
        const val SCALE_WALLPAPER_VERTEX_SHADER = "#version 300 es" + """
            precision highp float;
            layout (location = 0) in vec3 aPos;
            layout (location = 1) in vec2 aTexCoord;
            out vec2 TexCoord;
            out float v_mode2;
            
            uniform float u_mode2;      //0是动态 1是静态
            uniform vec2 u_ratio;
            uniform vec4 u_matrix;
            
            uniform mat4 scaleMVP;
            void main() {
                vec2 uv = aTexCoord;     // 壁纸uv发生变化
                uv.y *= u_ratio.y;
                uv += vec2(u_matrix.z, u_matrix.w);
                uv *= vec2(u_matrix.x, u_matrix.y);
                TexCoord = uv;
                vec4 pos = scaleMVP * vec4(aPos, 1.0);
                gl_Position = pos;
                
                v_mode2 = u_mode2;
            }
            
        """
        const val SCALE_WALLPAPER_FRAGMENT_SHADER = "#version 300 es" + """
            precision highp float;
            
            layout (location = 0) out vec4 wallpaperColor;
            layout (location = 1) out vec4 depthColor;
            
            uniform sampler2D wallpaperTexture;
            uniform sampler2D depthTexture;
            uniform sampler2D coverTexture;
            
            uniform float u_BlendProgress;
            uniform float u_LiveMode;       // 0.0 仅live 
            
            in vec2 TexCoord;
            in float v_mode2;
           
            void main() {
                if (v_mode2 == 0.0) {
                    if (u_LiveMode == 0.0) {
                        wallpaperColor = texture(wallpaperTexture, TexCoord);
                    } else {
                        vec4 coverCol = texture(coverTexture, TexCoord);
                        vec4 liveCol = texture(wallpaperTexture, TexCoord);
                        wallpaperColor = mix(liveCol, coverCol, u_BlendProgress);
                    }
                } else {
                    wallpaperColor = texture(wallpaperTexture, TexCoord);
                }
                depthColor = texture(depthTexture, TexCoord);
            }
        """

        const val GRADIENT_VERTEX_SHADER = "#version 300 es" + """
            precision highp float;
            layout (location = 0) in vec3 aPos;
            layout (location = 1) in vec2 aTexCoord;
            out vec2 TexCoord;
            
            void main() {
                TexCoord = aTexCoord;
                vec4 pos = vec4(aPos, 1.0);
                gl_Position = pos;
            }
        """
        /**
         * Interpolates the two colours along y and adds a small per-pixel noise value, below
         * 1/245, to break up banding; the alpha stays u_alpha because only rgb is overwritten.
         */
        const val GRADIENT_FRAGMENT_SHADER = "#version 300 es" + """
            precision highp float;
            uniform vec3 startColor;
            uniform vec3 endColor;
            uniform float u_alpha;
            in vec2 TexCoord;
            out vec4 FragColor;
            float interleavedGradientNoise(highp vec2 w) {
                const vec3 m = vec3(0.06711056, 0.00583715, 52.9829189);
                return fract(m.z * fract(dot(w, m.xy)));
            }
            void main() {
                vec3 color = (1.0 - TexCoord.y) * startColor + TexCoord.y * endColor;
                FragColor = vec4(color, u_alpha);
                
                float noise = interleavedGradientNoise(gl_FragCoord.xy);
                FragColor.rgb = color.rgb + noise / 245.0;
            }
        """

        /**
         * Raw elapsed time over duration must reach this before a stage stops, giving the curves
         * 10% extra time.
         */
        const val PROCESS_THRESHOLD = 1.1f
        const val NORMAL_MASK_SCALE = 3.3f
        const val UNFOLD_MASK_SCALE = 3.5f
        const val PAD_LANDSCAPE_MASK_SCALE = 5.0f
        const val NORMAL_AOD_MOVE_UP_OFFSET = -0.26f
        const val DEPTH_OFF_RELEASE_NUM = 3

        const val FLIP_AOD_MOVE_UP_OFFSET = -0.31f
        const val FOLD_UP_POSITION_HEIGHT = -0.24f
        // Marker Offset
        const val COMPONENT_TOP_MARGIN_OFFSET = 0.045f
        // Gradient
        const val COLOR_FULL = 255.0f
    
        /**
         * Three framebuffers with two attachments each.
         */
        const val ATTACHMENT_NUMBER = 6
        const val FRAMEBUFFER_NUMBER = 3
        const val TEXTURE_NUMBER = 6
        const val MATRIX_LENGTH = 16
        const val PHOTO_CONTENT_HEIGHT = 184.0f
        const val PHOTO_TOP_MARGIN = 0.148f
        /**
         * Matches the eleven values in PhotoFrameRenderParams and the length of every per-stage
         * array.
         */
        const val RENDER_PARAMS = 11
        const val COMPONENT_MASK_ADD = 0.5f
        const val WHITE_SWAN_MASK_SCALE = 1.0f
        const val WALLPAPER_DEFAULT_DENSITY_DPI = 480
        const val WALLPAPER_SCALE = 0.5f
        private const val DUAL_CLOCK_TOP_MARGIN_OFFSET = 0.12f
        private const val DUAL_CLOCK_CONTENT_OFFSET = 40.0f
        private const val FLOAT_ACCURACY_FACTOR = 1000
        private const val PIXEL_ACCURACY_OFFSET = 2

        private const val VIDEO_THRESHOLD = 720
        private const val SCALE_FIX = 0.95f
    }
}
