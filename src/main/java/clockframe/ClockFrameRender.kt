/*
 * Renders a four-digit clock wallpaper through a scene engine, drawn either over a still
 * background image or over a video that feeds a surface texture. create (or rebuild) builds the
 * engine, loads the scene, the background or video cover, and two chained render textures.
 * setSurface then sizes the layout through expression values, picks a transform matrix and loads
 * digit textures for the current time. onPosition compares each newly formatted time with the last
 * one, counts how many trailing digits changed, loads destination digit textures into passes 1–4
 * and plays or skips a matching change animator; afterwards currentTime catches up and the source
 * textures are swapped. clearTextureMap and the digit-change step of onPosition hold the same
 * lock, and end-of-animation work is posted to the main thread through mainHandler.
 */
package clockframe

import android.app.KeyguardManager
import android.content.Context
import android.content.res.Configuration
import android.database.ContentObserver
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.provider.Settings
import android.text.format.DateFormat
import android.view.Surface
import animation.ValuePropertyAnimator
import app.clockframe.render.ClockFrameRenderConfig
import app.colorful.video.ColorfulVideoView
import app.common.LogUtils
import app.common.ScreenUtil
import app.common.SysApiCompat
import app.common.UIFirstUtil
import app.surface.FrameUpdater
import app.surface.SurfaceTextureFrameListener
import com.heytap.colorfulengine.lifecycle.model.SceneInfo
import com.heytap.colorfulengine.matrix.model.WallpaperMatrixParam
import com.heytap.colorfulengine.wallpaper.clockframe.render.model.ClockFrameRetrieverData
import com.oplus.vfxsdk.naive.COEEngine
import com.oplus.vfxsdk.naive.coe.api.ICOEEngineListener
import com.oplus.vfxsdk.naive.coe.engine.RenderTexture
import com.oplus.vfxsdk.naive.coe.engine.TexCreateInfo
import com.oplus.vfxsdk.naive.coe.engine.Texture
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import video4.VideoRenderer2
import screen.ScreenControlUtil
import screeninfo.FoldScreenInfo
import video.config.VideoConfig

/**
 * Scene methods (toAod, toLock, toDesktop, toPanoramicAod, beBurnIn) stop the other scene
 * animators and then either play the named one or jump to its end. Rendering is stopped only when
 * canStopAnimation finds no engine animator, no pending change animation and no video animation
 * running.
 */
class ClockFrameRender() : VideoRenderer2 {
    /**
     * Assigned in create; being lateinit, any method that reads it before create throws.
     */
    private lateinit var context: Context
    /**
     * Null before initEngine and after releaseEngine; every call goes through ?., so engine work
     * is silently skipped while it is null.
     */
    private var engine: COEEngine? = null
    /**
     * Assigned only at the end of create and rebuild, so helpers called during those methods that
     * read this field (buildTag, exchangeSrcDst, updateTimeTextures, refreshSrcTextures) still see
     * the previous config, or null.
     */
    private var renderConfig: ClockFrameRenderConfig? = null
    /**
     * Parent directory of renderConfig.zipUri; updateTimeTextures reads digit images named like
     * "7_normal.png" or "7_land.png" from it.
     */
    private var cacheDir: String? = null
    private var backgroundTexture: Texture? = null
    /**
     * Read by initEngine to choose the pass modes: 0.0 for video, 1.0 for a still image. It must
     * therefore be set before initEngine runs.
     */
    private var isVideoMode = false
    private var isHdr = false
    /**
     * Both ids stay -1 until recorded: the main thread id by recordMainThreadId, the render thread
     * id by the engine's onRenderStart callback.
     */
    private var mainThreadId: Int = -1
    private var renderThreadId: Int = -1
    private var clockVideoView: ColorfulVideoView? = null
    private var coverTexture: Texture? = null
    /**
     * videoTexture1 is the render target of pass 0 and the u_VideoTex input of pass 1;
     * videoTexture2 is the target of pass 1 and the u_VideoTex2 input of pass 2.
     */
    private var videoTexture1: RenderTexture? = null
    private var videoTexture2: RenderTexture? = null
    private val mainHandler: Handler = Handler(Looper.getMainLooper())
    /**
     * Set by setSceneInfo; onScreenOnChanged treats 1 as the scene in which the burn-in animator
     * is jumped to its end.
     */
    private var sceneId: Int = -1
    /**
     * Four digits of the time whose textures are currently bound as sources, as produced by
     * formatTime. The "0000" start value keeps countChangedDigits able to index all four chars
     * before the first refresh.
     */
    private var currentTime = "0000"
    /**
     * Latest time string accepted by onPosition. It starts empty, so the first call always counts
     * as a change; currentTime is copied from it once a change has been applied.
     */
    private var oldTime = ""

    /**
     * Cache of digit textures keyed by digit plus orientation postfix, for example "7_normal"; it
     * holds at most ten entries per postfix.
     */
    private val textureMap = HashMap<String, Texture>()
    /**
     * Defaults used until create or setSurface reads the real size.
     */
    private var screenWidth: Int = 1080
    private var screenHeight: Int = 2400
    /**
     * Ratio of the current width to originScreenWidth; for example a 1440-pixel-wide surface gives
     * 1440 / 1080 ≈ 1.333. Layout values in setExpressionLayout and updateClockState are
     * multiplied by it.
     */
    private var layoutScale = 1.0f
    private var originScreenWidth = 1080
    /**
     * When false, onPosition only renders a frame and beBurnIn returns right after updating the
     * AOD height.
     */
    private var isScreenOn = true
    /**
     * True when the anim_level system property is 1 or 2; it controls whether the digit
     * post-processors on layers 1–4 are sized and enabled.
     */
    private var animEnabled: Boolean = false

    @Volatile
    private var isAnimPlaying = false
    /**
     * 30.0f while the dual clock is shown, otherwise 0; updateClockState multiplies it by the
     * screen density.
     */
    private var dualClockOffset: Float = 0.0f
    /**
     * Last value read from the dual-clock setting; 1 means shown.
     */
    private var dualClockShowing: Int = 0
    private var dualClockObserver: DualClockObserver? = null
    private val lock = ReentrantLock()

    /**
     * Creates the engine and loads the scene from cozPath. It then sets the mode parameter of pass
     * 0 groups 0 and 1 from isVideoMode and applies the configured render fps.
     */
    private fun initEngine(renderConfig: ClockFrameRenderConfig) {
        engine = COEEngine(context, renderConfig.coeOptions).apply {
            setEngineListener(object : ICOEEngineListener {
                // Runs on the engine's render thread, which is why Process.myTid() there yields
                // the render thread id used by the later UIFirstUtil calls.
                override fun onRenderStart() {
                    renderThreadId = Process.myTid()
                    UIFirstUtil.setRenderUX("GLGraffiti", renderThreadId)
                }
            })
            loadScene(renderConfig.cozPath, false, false)
            LogUtils.debug(buildTag(), "render create renderConfig:$renderConfig")
            if (isVideoMode) {
                setPassParameter(0, 0, "u_mode", 0.0f)
                setPassParameter(0, 1, "u_mode2", 0.0f)
            } else {
                setPassParameter(0, 0, "u_mode", 1.0f)
                setPassParameter(0, 1, "u_mode2", 1.0f)

            }
            setRenderFps(renderConfig.coeRenderFps)
        }
    }

    /**
     * Creates the video view and a surface texture named u_LiveTex, sized to the retriever data,
     * as surface texture 0. The video is then bound to that surface so its decoded frames become
     * engine input.
     */
    private fun initVideoView(renderConfig: ClockFrameRenderConfig) {
        clockVideoView = ColorfulVideoView(context)
        engine?.apply {
            createSurfaceTexture(0, renderConfig.retrieverData.width, renderConfig.retrieverData.height,
                    "u_LiveTex", "u_STMatrix", TexCreateInfo().apply {
                wrapMode = TexCreateInfo.WrapMode.CLAMP
                filterMode = TexCreateInfo.FilterMode.LINEAR
            }, 0, true)
        }
        // Each frame arriving on u_LiveTex asks the engine to render once.
        engine?.setSurfaceTextureFrameListener("u_LiveTex", object : SurfaceTextureFrameListener {
            override fun onFrame() {
                engine?.apply {
                    requestRender()
                }
            }
        })
        // videoPath must be non-null in video mode, since !! throws otherwise; the second argument
        // is true only when a cover path is set.
        val videoConfig = VideoConfig(
                renderConfig.videoPath!!, !renderConfig.coverPath.isNullOrEmpty()
        )
        clockVideoView?.bindVideo(videoConfig, engine?.getSurfaceTexture(0, "u_LiveTex")?.surface,
                renderConfig.flag)
    }

    /**
     * Builds two render textures of the source size and chains pass 0 → videoTexture1 → pass 1 →
     * videoTexture2 → pass 2. A bit depth of 10 selects RGB10A2, and any other depth selects
     * RGBA8. Both create and rebuild call this in image mode as well as video mode.
     */
    private fun initVideoTextures(renderConfig: ClockFrameRenderConfig) {
        videoTexture1 = engine?.createRenderTexture(arrayOf(TexCreateInfo().apply {
            width = renderConfig.retrieverData.width
            height = renderConfig.retrieverData.height
            filterMode = TexCreateInfo.FilterMode.LINEAR
            pixelFormat = if (renderConfig.retrieverData.bitDepth == 10) {
                TexCreateInfo.PixelFormat.RGB10A2Unorm
            } else {
                TexCreateInfo.PixelFormat.RGBA8Unorm
            }
            wrapMode = TexCreateInfo.WrapMode.MIRROR
        }))
        engine?.getRenderer(0)?.apply {
            getPass(0)?.setRenderTarget(videoTexture1)
            getPass(1)?.setParameter("u_VideoTex", arrayOf(videoTexture1, 0))
        }
        videoTexture2 = engine?.createRenderTexture(arrayOf(TexCreateInfo().apply {
            width = renderConfig.retrieverData.width
            height = renderConfig.retrieverData.height
            filterMode = TexCreateInfo.FilterMode.LINEAR
            pixelFormat = if (renderConfig.retrieverData.bitDepth == 10) {
                TexCreateInfo.PixelFormat.RGB10A2Unorm
            } else {
                TexCreateInfo.PixelFormat.RGBA8Unorm
            }
            wrapMode = TexCreateInfo.WrapMode.MIRROR
        }))
        engine?.getRenderer(0)?.apply {
            getPass(1)?.setRenderTarget(videoTexture2)
            getPass(2)?.setParameter("u_VideoTex2", arrayOf(videoTexture2, 0))
        }
    }

    /**
     * For each given layer n (1–4), takes the digit at index n-1 of currentTime and binds the
     * texture for that digit and orientation as that layer's u_SrcTex. For example, currentTime
     * "0959" and layer 4 select "9_normal". A layer whose texture is not cached keeps its old
     * source, so currentTime must be updated before this is called.
     */
    private fun exchangeSrcDst(dstNumbers: IntArray) {
        LogUtils.debug(buildTag(), "exchangeSrcDst currentTime: $currentTime")
        // Landscape keys are used only when the config supports landscape and the raw orientation
        // is landscape.
        val isLandScreen = renderConfig?.isLandScreen == true && ScreenUtil.getRawOrientation(
                context) == Configuration.ORIENTATION_LANDSCAPE
        val postfix = if (isLandScreen) {
            "_land"
        } else {
            "_normal"
        }
        LogUtils.debug(buildTag(), "isLandScreen: $isLandScreen postfix $postfix")
        val layers = dstNumbers
        for (i in layers.indices) {
            if (textureMap[currentTime[layers[i] - 1].toString() + postfix] == null) {
                LogUtils.debug(buildTag(),
                        "exchangeSrcDst layer: " + layers[i] + " dstNumber: " + currentTime[layers[i] - 1] + " is null")
                continue
            }
            LogUtils.debug(buildTag(),
                    "exchangeSrcDst layer: " + layers[i] + " dstNumber: " + currentTime[layers[i] - 1])
            engine?.setPassParameter(layers[i], 0, "u_SrcTex",
                    textureMap[currentTime[layers[i] - 1].toString() + postfix])
        }
    }

    /**
     * Maps a change count to an animator name and loads destination textures for the changed
     * trailing digits. For example, going from "1259" to "1300" gives count 3: digits 3, 0, 0 are
     * loaded for layers 2–4 and "threeNumberChange" is returned. Counts -1 and 4 both load all
     * four digits and use "fourNumberChange"; any other count loads nothing and returns an empty
     * name.
     */
    private fun selectChangeAnim(changeCount: Int, newTime: String): String {
        when (changeCount) {
            1 -> {
                updateTimeTextures(intArrayOf(newTime[3].digitToInt()))
                return "oneNumberChange"
            }

            2 -> {
                updateTimeTextures(
                        intArrayOf(newTime[2].digitToInt(), newTime[3].digitToInt()))
                return "twoNumberChange"
            }

            3 -> {
                updateTimeTextures(
                        intArrayOf(newTime[1].digitToInt(), newTime[2].digitToInt(),
                                newTime[3].digitToInt()))
                return "threeNumberChange"
            }

            -1, 4 -> {}

            else -> return ""
        }
        updateTimeTextures(
                intArrayOf(newTime[0].digitToInt(), newTime[1].digitToInt(),
                        newTime[2].digitToInt(), newTime[3].digitToInt()))
        return "fourNumberChange"
    }

    /**
     * Returns k (1–4) only when exactly the last k digits differ from currentTime and the leading
     * ones match. Any other pattern returns -1, including an identical time or a change at index 2
     * alone, as in "1234" to "1244". Examples: "0959" to "1000" gives 4, and "1259" to "1300"
     * gives 3.
     */
    private fun countChangedDigits(newTime: String): Int {
        if (newTime[3].digitToInt() != currentTime[3].digitToInt() && newTime[2].digitToInt() == currentTime[2].digitToInt()
                && newTime[1].digitToInt() == currentTime[1].digitToInt() && newTime[0].digitToInt() == currentTime[0].digitToInt()) {
            return 1
        } else if (newTime[3].digitToInt() != currentTime[3].digitToInt() && newTime[2].digitToInt() != currentTime[2].digitToInt()
                && newTime[1].digitToInt() == currentTime[1].digitToInt() && newTime[0].digitToInt() == currentTime[0].digitToInt()) {
            return 2
        } else if (newTime[3].digitToInt() != currentTime[3].digitToInt() && newTime[2].digitToInt() != currentTime[2].digitToInt()
                && newTime[1].digitToInt() != currentTime[1].digitToInt() && newTime[0].digitToInt() == currentTime[0].digitToInt()) {
            return 3
        } else if (newTime[3].digitToInt() != currentTime[3].digitToInt() && newTime[2].digitToInt() != currentTime[2].digitToInt()
                && newTime[1].digitToInt() != currentTime[1].digitToInt() && newTime[0].digitToInt() != currentTime[0].digitToInt()) {
            return 4
        } else {
            return -1
        }
    }

    /**
     * The tag carries the config flag, so it ends in "null" until renderConfig is first assigned.
     */
    private fun buildTag(): String {
        return "ClockFrameRender_" + renderConfig?.flag
    }

    /**
     * Reads the first six hex characters after an optional '#' as RR, GG, BB and scales each to
     * 0..1. For example, "#FF8000" gives 1.0, about 0.502, and 0.0. Characters after the sixth are
     * ignored; a shorter string makes substring throw, and non-hex characters make toInt throw.
     */
    private fun parseColor(hexColor: String): ColorData {
        //去除色值中的#号
        val colorR = hexColor.removePrefix("#").substring(0, 2).toInt(16) / 255f
        val colorG = hexColor.removePrefix("#").substring(2, 4).toInt(16) / 255f
        val colorB = hexColor.removePrefix("#").substring(4, 6).toInt(16) / 255f
        return ColorData(colorR, colorG, colorB)
    }

    /**
     * Picks one of four matrix params, lock or desktop depending on whether the keyguard is
     * locked, in landscape or portrait form, and hands it to setOperationMatrix. A null param is
     * skipped there with a warning.
     */
    private fun initClockFrameMatrix(context: Context, renderConfig: ClockFrameRenderConfig) {
        val keyguardLocked =
                (context.getSystemService("keyguard") as KeyguardManager).isKeyguardLocked
        // Landscape here requires both the config's landscape support and a landscape raw
        // orientation.
        val isLandScreen = renderConfig.isLandScreen
                && ScreenUtil.getRawOrientation(context) == Configuration.ORIENTATION_LANDSCAPE
        if (keyguardLocked) {
            if (isLandScreen) {
                setOperationMatrix(renderConfig.landLockMatrixParam)
            } else {
                setOperationMatrix(renderConfig.lockMatrixParam)
            }
        } else {
            if (isLandScreen) {
                setOperationMatrix(renderConfig.landDesktopMatrixParam)
            } else {
                setOperationMatrix(renderConfig.desktopMatrixParam)
            }
        }
        LogUtils.debug(buildTag(),
                "initClockFrameMatrix isLock $keyguardLocked isLandScreen $isLandScreen")
    }

    /**
     * Refreshes dualClockShowing from the system setting on every call but registers the observer
     * only once; its handler is on the main looper, so onChange runs on the main thread.
     */
    private fun registerDualClockObserver() {
        dualClockShowing = Settings.System.getInt(context.contentResolver,
                "oplus_keyguardstyle_dual_clock_showing", 0)
        LogUtils.debug(buildTag(), "isDualClockOpen: $dualClockShowing")
        if (dualClockObserver == null) {
            dualClockObserver = DualClockObserver(Handler(Looper.getMainLooper()))
            // A failed registration is only logged; the observer stays assigned, so later calls
            // neither retry nor re-register.
            try {
                context.contentResolver.registerContentObserver(Settings.System.getUriFor(
                        "oplus_keyguardstyle_dual_clock_showing"), true, dualClockObserver!!)
            } catch (e: Exception) {
                LogUtils.info(buildTag(), "DualClockSettingsChanged Observer exception: " + e.message)
            }
            return
        }
        LogUtils.info(buildTag(), "DualClockSettingsChanged Observer has initialized!")
    }

    private fun isBurnInAllowed(): Boolean {
        // Returns false when the engine is null as well as while beBurnIn is playing.
        return engine?.isAnimatorPlaying("beBurnIn") == false
    }

    /**
     * Returns false if any animator named in the scene config is playing, if a change or scene
     * animation has set isAnimPlaying, or if the video view is animating. Callers use it to decide
     * whether stopRender may be called.
     */
    private fun canStopAnimation(): Boolean {
        LogUtils.debug(buildTag(), "isAnimPlaying $isAnimPlaying")
        val animationNames =
                engine?.getSceneConfig()?.getAnimatorNames() ?: emptyList()
        var isStopAnim = true
        for (animName in animationNames) {
            if (engine?.isAnimatorPlaying(animName) == true) {
                isStopAnim = false
                LogUtils.debug(buildTag(), "animName $animName is playing so can not stop")
                break
            }
        }
        if (!isStopAnim) {
            return isStopAnim
        } else if (isAnimPlaying) {
            isStopAnim = false
            LogUtils.debug(buildTag(), "hasAnimPlaying so can not stop")
        } else if (clockVideoView?.isAnimating() == true) {
            isStopAnim = false
            LogUtils.debug(buildTag(), "clockVideoView is playing so can not stop")
        }
        return isStopAnim
    }

    /**
     * True only when Setting_AodState is 1 and Setting_AodSwitchEnable is non-zero; both default
     * to 0 when absent.
     */
    private fun isAodSwitchEnabled(): Boolean {
        var result = false
        if (Settings.Secure.getInt(context.contentResolver, "Setting_AodState", 0) == 1 && Settings.Secure.getInt(
                        context.contentResolver, "Setting_AodSwitchEnable", 0) != 0) {
            result = true
        }
        return result
    }

    /**
     * Decodes the image file and binds it on pass 0, group 0 under textureName, destroying the
     * previously loaded background first. A null or empty path or name returns without touching
     * the existing texture.
     */
    private fun loadBackgroundTexture(path: String?, textureName: String?) {
        if (path.isNullOrEmpty() || textureName.isNullOrEmpty()) {
            LogUtils.debug(buildTag(), "loadBackgroundTexture path is null or empty")
            return
        }
        LogUtils.debug(buildTag(),
                "loadBackgroundTexture path:$path textureName:$textureName")
        val startTime = System.currentTimeMillis()
        backgroundTexture?.let {
            engine?.destroyTexture(it)
        }
        // Only IOException is caught, which includes a missing file; the error is logged and no
        // texture is bound.
        try {
            FileInputStream(File(path)).use { fis ->
                val bitmap = BitmapFactory.decodeStream(fis)
                val texture = engine?.createTexture(TexCreateInfo(bitmap).apply {
                    wrapMode = TexCreateInfo.WrapMode.MIRROR
                    filterMode = TexCreateInfo.FilterMode.LINEAR
                })
                engine?.setPassParameter(0, 0, textureName, texture)
                backgroundTexture = texture
                val endTime = System.currentTimeMillis()
                LogUtils.debug(buildTag(),
                        "loadBackgroundTexture [bitmapWidth:" + bitmap.width + " bitmapHeight:" + bitmap.height + " time:" + (endTime - startTime) + "]")
                bitmap.recycle()
                fis.close()
            }
        } catch (e: IOException) {
            LogUtils.errorWithCause(buildTag(), "Error loading texture from path: $path", e)
        }
    }

    /**
     * Starts with u_LiveMode 0 on layer 0 and resets it to 0 whenever the video starts, then
     * returns at that point if there is no cover path or texture name. With a cover, the video
     * view's animation toggles u_LiveMode and drives u_BlendProgress on layer 0, while the cover
     * image is bound on layer 1.
     */
    private fun loadCoverTexture(renderConfig: ClockFrameRenderConfig?, textureName: String?) {
        engine?.setLayerParameter(0, "u_LiveMode", 0.0f)
        clockVideoView?.setStartCallback {
            LogUtils.debug(buildTag(), "videoStartListener")
            engine?.setLayerParameter(0, "u_LiveMode", 0.0f)
        }

        if (renderConfig?.coverPath.isNullOrEmpty() || textureName.isNullOrEmpty()) {
            LogUtils.debug(buildTag(), "loadCoverTexture path is null or empty")
            return
        }
        // The updater's callback calls stopAnimation on the video view each time the engine
        // invokes it.
        engine?.addFrameUpdater(object : FrameUpdater {
            override fun onUpdate(timeSecond: Double) {
                clockVideoView?.stopAnimation()
            }
        })
        clockVideoView?.setAnimationListener(object : ValuePropertyAnimator.AnimatorListener {
            override fun onAnimationUpdate(value: Float) {
                super.onAnimationUpdate(value)
                engine?.setLayerParameter(0, "u_BlendProgress", value)
            }

            // Rendering is started here because the blend is driven per frame by
            // onAnimationUpdate.
            override fun onAnimationStart() {
                super.onAnimationStart()
                LogUtils.debug(buildTag(), "onAnimationStart")
                engine?.setLayerParameter(0, "u_LiveMode", 1.0f)
                engine?.setLayerParameter(0, "u_BlendProgress", 0.0f)
                UIFirstUtil.setRenderUX("GLGraffiti", renderThreadId)
                engine?.startRender()
            }

            // Rendering stops only if no other animation still needs frames.
            override fun onAnimationEnd() {
                super.onAnimationEnd()
                LogUtils.debug(buildTag(), "onAnimationEnd")
                if (canStopAnimation()) {
                    engine?.stopRender()
                }
            }
        })
        LogUtils.debug(buildTag(),
                "loadCoverTexture path:" + renderConfig?.coverPath + " textureName:" + textureName)
        val startTime = System.currentTimeMillis()
        coverTexture?.let {
            engine?.destroyTexture(it)
        }
        try {
            // coverPath is known to be non-empty at this point because of the early return above.
            FileInputStream(File(renderConfig?.coverPath)).use { fis ->
                val bitmap = BitmapFactory.decodeStream(fis)
                val texture = engine?.createTexture(TexCreateInfo(bitmap).apply {
                    wrapMode = TexCreateInfo.WrapMode.MIRROR
                    filterMode = TexCreateInfo.FilterMode.LINEAR
                })
                engine?.setLayerParameter(1, textureName, texture)
                coverTexture = texture
                val endTime = System.currentTimeMillis()
                LogUtils.debug(buildTag(),
                        "loadCoverTexture [bitmapWidth:" + bitmap.width + " bitmapHeight:" + bitmap.height + " time:" + (endTime - startTime) + "]")
                bitmap.recycle()
                fis.close()
            }
        } catch (e: IOException) {
            LogUtils.errorWithCause(buildTag(),
                    "Error loading texture from path: ${renderConfig?.coverPath}", e)
        }
    }

    /**
     * isAnimPlaying is set before the animator starts, so a concurrent canStopAnimation check will
     * not stop the render that this call starts.
     */
    private fun playAnimator(name: String?) {
        isAnimPlaying = true
        LogUtils.debug(buildTag(),
                "playAnimator name:$name isAnimPlaying:$isAnimPlaying")
        UIFirstUtil.setRenderUX("GLGraffiti", renderThreadId)
        engine?.startRender()
        engine?.playAnimator(name)
    }

    /**
     * Plays the change animator, enables the post-processors of the changed layers when
     * animEnabled is true, and installs an end listener that commits the new digits. A count of 0
     * does nothing; count 3 enables layers 3, 4 and 2, the same set as layers 2–4.
     */
    private fun playChangeAnimator(changeCount: Int, name: String?) {
        LogUtils.debug(buildTag(), "playAnimator $name $changeCount")
        if (changeCount == 0) {
            return
        }
        playAnimator(name)
        if (animEnabled) {
            when (changeCount) {
                1 -> enablePostProcessors(intArrayOf(4), true)

                2 -> enablePostProcessors(intArrayOf(3, 4), true)

                3 -> enablePostProcessors(intArrayOf(3, 4, 2), true)

                4 -> enablePostProcessors(intArrayOf(3, 4, 1, 2), true)
            }
        }
        // On end, currentTime takes whatever oldTime holds at that moment. The main-thread work
        // then swaps the changed layers' sources, rewinds the animator to 0 and renders one frame,
        // so each layer rests at its start state with the new digit as its source. It also turns
        // off all four post-processors and stops rendering if nothing else is active.
        engine?.getAnimator(name)?.setAnimEndListener {
            isAnimPlaying = false
            LogUtils.debug(buildTag(), "$name end")
            currentTime = oldTime
            mainHandler.post {
                when (changeCount) {
                    1 -> exchangeSrcDst(intArrayOf(4))

                    2 -> exchangeSrcDst(intArrayOf(3, 4))

                    3 -> exchangeSrcDst(intArrayOf(2, 3, 4))

                    4 -> exchangeSrcDst(intArrayOf(1, 2, 3, 4))
                }
                engine?.seekAnimator(name, 0.0)
                engine?.renderFrame()
                enablePostProcessors(intArrayOf(1, 2, 3, 4), false)
                if (canStopAnimation()) {
                    UIFirstUtil.unSetRenderUXs(renderThreadId)
                    engine?.stopRender()
                }
            }
            // Runs on the thread that calls the end listener, not through mainHandler.
            if (isBurnInAllowed()) {
                ScreenControlUtil.cancelFreezeTask()
            }
        }
    }

    /**
     * Stops all scene animators, then either plays the named one with an end listener that stops
     * rendering once idle, or seeks it to its end so the final state applies without animation.
     * "toDesktop" also turns off the digit post-processors when animEnabled is true, and
     * "beBurnIn" first calls requestFreezeDelay and stateToDoze(2000.0f).
     */
    private fun playSceneAnimator(name: String?, enableAnim: Boolean) {
        if (animEnabled && name == "toDesktop") {
            enablePostProcessors(intArrayOf(1, 2, 3, 4), false)
        }
        if (name == "beBurnIn") {
            ScreenControlUtil.requestFreezeDelay()
            ScreenControlUtil.stateToDoze(2000.0f)
        }
        stopSceneAnim()
        if (enableAnim) {
            playAnimator(name)
            engine?.getAnimator(name)?.setAnimEndListener {
                isAnimPlaying = false
                mainHandler.post {
                    if (canStopAnimation()) {
                        UIFirstUtil.unSetRenderUXs(renderThreadId)
                        LogUtils.debug(buildTag(), "playSceneAnimator animName $name end")
                        engine?.stopRender()
                    }
                    if (isBurnInAllowed()) {
                        ScreenControlUtil.cancelFreezeTask()
                    }
                }
            }
            return
        }
        engine?.seekAnimatorToEnd(name)
        LogUtils.debug(buildTag(), "seekAnimToEnd animName $name end")
    }

    /**
     * Destroys the engine and nulls the field, so later engine calls are no-ops until initEngine
     * runs again.
     */
    private fun releaseEngine() {
        engine?.destroy()
        engine = null
    }

    /**
     * Needs the engine still alive, since it releases the engine's u_LiveTex surface texture;
     * callers run it before releaseEngine or destroy.
     */
    private fun releaseVideoTextures() {
        engine?.releaseSurfaceTexture("u_LiveTex")
        videoTexture1?.release()
        videoTexture2?.release()
        clockVideoView?.release()
    }

    /**
     * Destroys the background and cover textures through the engine and clears both fields, so a
     * second call does nothing.
     */
    private fun releaseTextures() {
        backgroundTexture?.let {
            engine?.destroyTexture(it)
        }
        backgroundTexture = null
        coverTexture?.let {
            engine?.destroyTexture(it)
        }
        coverTexture = null
    }

    /**
     * Destroys every cached digit texture and empties the map while holding the same lock as the
     * digit-change step in onPosition.
     */
    private fun clearTextureMap() {
        lock.withLock {
            this.textureMap.forEach {
                if (it.value != null) {
                    engine?.destroyTexture(it.value)
                }
            }
            textureMap.clear()
        }
    }

    /**
     * Computes u_Scale = height / (data.height / (data.width / width)), which equals
     * height·data.width / (width·data.height). For example, a 1080x2400 surface with 1080x1920
     * source data gives 2400 / 1920 = 1.25. A width of 0 treats the width ratio as 1, and a data
     * height of 0 leaves the scale at 1.
     */
    private fun updateScale(width: Int, height: Int, data: ClockFrameRetrieverData) {
        var customWidth = 1f
        var customHeight = 1f
        customWidth = if (width != 0) {
            data.width.toFloat() / width
        } else {
            1f
        }
        if (data.height != 0) {
            customHeight = height / (data.height / customWidth)
        }
        engine?.setPassParameter(0, 1, "u_Scale", customHeight)
        LogUtils.debug(buildTag(), "updateScale:$customHeight")
    }

    /**
     * Writes every layout expression value and then the gradient colors and matrices.
     * Post-processors on layers 1–4 and 6 are off when animEnabled is false; layer 6 is also
     * turned off in video mode or on tablets.
     */
    private fun setExpressionData(renderConfig: ClockFrameRenderConfig) {
        if (!animEnabled) {
            enablePostProcessors(intArrayOf(1, 2, 3, 4, 6), false)
        } else {
            if (isVideoMode || ScreenUtil.isTablet()) {
                enablePostProcessors(intArrayOf(6), false)
            }
        }
        // A tablet whose width exceeds its height also counts as landscape; landscape layout
        // values are still used only if the config supports landscape.
        var isLandScreen =
                ScreenUtil.getRawOrientation(context) == Configuration.ORIENTATION_LANDSCAPE
        if (ScreenUtil.isTablet() && screenWidth > screenHeight) {
            isLandScreen = true
        }
        LogUtils.debug(buildTag(),
                "setExpressionData device isLandScreen: $isLandScreen number_space ${renderConfig.numberSpace} number_height ${renderConfig.numberHeight} number_width ${renderConfig.numberWidth} number_top ${renderConfig.numberTop} comp_offset ${renderConfig.compOffset} layoutScale $layoutScale")
        LogUtils.debug(buildTag(), "renderConfig: $renderConfig}")
        defineValue("screen_height", (screenHeight * 1.0f).toDouble())
        defineValue("screen_width", (screenWidth * 1.0f).toDouble())
        val compOffset = if (isLandScreen && renderConfig.isLandScreen) {
            layoutScale * renderConfig.landBackgroundCompOffset
        } else {
            layoutScale * renderConfig.backgroundCompOffset
        }
        // The offset is defined as 0 when the config has no component.
        defineValue("background_comp_offset", (if (renderConfig.hasComponent) compOffset else 0f).toDouble())
        setExpressionLayout(isLandScreen && renderConfig.isLandScreen, renderConfig)
        // The start and end colors are written both as pass 5 uniforms and as per-channel
        // expression values.
        val startColor = parseColor(renderConfig.startColor.toString())
        setEngineParam(5, 0, "u_Startcolor", startColor.colorR, startColor.colorG,
                startColor.colorB, 1.0f)
        defineValue("startColorR", startColor.colorR.toDouble())
        defineValue("startColorG", startColor.colorG.toDouble())
        defineValue("startColorB", startColor.colorB.toDouble())

        val endColor = parseColor(renderConfig.endColor.toString())
        setEngineParam(5, 0, "u_Endcolor", endColor.colorR, endColor.colorG,
                endColor.colorB, 1.0f)
        defineValue("endColorR", endColor.colorR.toDouble())
        defineValue("endColorG", endColor.colorG.toDouble())
        defineValue("endColorB", endColor.colorB.toDouble())
        setLockAndDesktopMatrix(isLandScreen && renderConfig.isLandScreen, renderConfig)
    }

    /**
     * When called off the main thread, mainThreadId stays -1 until the posted runnable has run.
     */
    private fun recordMainThreadId() {
        val mainRun = Runnable {
            mainThreadId = Process.myTid()
            UIFirstUtil.setRenderUXs(mainThreadId)
        }
        if (Looper.myLooper() == mainHandler.looper) {
            mainRun.run()
        } else {
            mainHandler.post(mainRun)
        }
    }

    /**
     * Layer numbers are used directly as renderer indices; each renderer's post-processor effect 0
     * gets "enable" set to 1 or 0.
     */
    private fun enablePostProcessors(layers: IntArray, enabled: Boolean) {
        for (i in layers) {
            engine?.getRenderer(i)?.getPostProcessor()?.setEffectParameter(0, "enable", arrayOf(if (enabled) 1 else 0))
        }
    }

    /**
     * Sizes the post-processors of the given renderers to the digit cell size from
     * setExpressionLayout.
     */
    private fun setPostProcessorParam(layers: IntArray, width: Int, height: Int) {
        for (i in layers) {
            engine?.getRenderer(i)?.getPostProcessor()?.setSize(width, height)
        }
    }

    /**
     * Defines lock and desktop scale and translation expression values; a null param falls back to
     * scale 1 and translation 0.
     */
    private fun setLockAndDesktopMatrix(isLandScreen: Boolean, renderConfig: ClockFrameRenderConfig) {
        var lockMatrixParam =
                if (isLandScreen) renderConfig.landLockMatrixParam else renderConfig.lockMatrixParam
        var lockScale = 1.0f
        var lockTransX = 0.0f
        var lockTransY = 0.0f
        if (lockMatrixParam != null) {
            lockScale = lockMatrixParam.scale
            lockTransX = lockMatrixParam.transX
            lockTransY = lockMatrixParam.transY
        }
        var desktopMatrixParam =
                if (isLandScreen) renderConfig.landDesktopMatrixParam else renderConfig.desktopMatrixParam
        var desktopScale = 1.0f
        var desktopTransX = 0.0f
        var desktopTransY = 0.0f
        if (desktopMatrixParam != null) {
            desktopScale = desktopMatrixParam.scale
            desktopTransX = desktopMatrixParam.transX
            desktopTransY = desktopMatrixParam.transY
        }
        defineValue("lockScale", lockScale.toDouble())
        defineValue("lockTransx", lockTransX.toDouble())
        defineValue("lockTransy", lockTransY.toDouble())
        defineValue("desktopScale", desktopScale.toDouble())
        defineValue("desktopTransx", desktopTransX.toDouble())
        defineValue("desktopTransy", desktopTransY.toDouble())
    }

    /**
     * Chooses portrait or landscape digit metrics, scales the sizes and offsets by layoutScale,
     * defines them as expression values and then calls updateExpressions. For example, with
     * layoutScale 1.333 a number width of 300 becomes 399 after truncation to Int.
     * number_scale_desktop is 4 in landscape and 2 in portrait.
     */
    private fun setExpressionLayout(isLandScreen: Boolean, renderConfig: ClockFrameRenderConfig) {
        val number_width: Int
        val number_height: Int
        val number_top: Float
        val number_space: Float
        val comp_offset: Float
        val number_scale_max: Float
        val factor_max: Float
        val number_scale_desktop: Float
        if (isLandScreen) {
            number_width = (layoutScale * renderConfig.landNumberWidth.toInt()).toInt()
            number_height = (layoutScale * renderConfig.landNumberHeight.toInt()).toInt()
            number_top = layoutScale * renderConfig.landNumberTop
            number_space = layoutScale * renderConfig.landNumberSpace
            comp_offset = layoutScale * renderConfig.landCompOffset
            number_scale_max = renderConfig.landNumberScaleMax
            factor_max = renderConfig.landNumberFactorMax
            number_scale_desktop = 4.0f
        } else {
            number_width = (layoutScale * renderConfig.numberWidth.toInt()).toInt()
            number_height = (layoutScale * renderConfig.numberHeight.toInt()).toInt()
            number_top = layoutScale * renderConfig.numberTop
            number_space = layoutScale * renderConfig.numberSpace
            comp_offset = layoutScale * renderConfig.compOffset
            number_scale_max = renderConfig.numberScaleMax
            factor_max = renderConfig.numberFactorMax
            number_scale_desktop = 2.0f
        }
        if (animEnabled) {
            setPostProcessorParam(intArrayOf(1, 2, 3, 4), number_width, number_height)
        }
        defineValue("number_height", number_height.toDouble())
        defineValue("number_width", number_width.toDouble())
        val number_space_double = number_space.toDouble()
        defineValue("lock_landscape_space", number_space_double)
        // The same spacing value is defined under both names.
        defineValue("lock_vertical_space", number_space_double)
        // With a component, the lock offset is number_top plus comp_offset; without one, it is
        // number_top alone.
        defineValue("lock_comp_offset",
                (if (renderConfig.hasComponent) number_top + comp_offset else number_top).toDouble())
        defineValue("number_scale_desktop", number_scale_desktop.toDouble())
        defineValue("scale_max", number_scale_max.toDouble())
        // scale_min is always 80% of scale_max; for example, 1.5 gives 1.2.
        defineValue("scale_min", (number_scale_max * 0.8f).toDouble())
        defineValue("factor_max", factor_max.toDouble())
        LogUtils.debug(buildTag(),
                "setExpressionData screenheight ${ScreenUtil.getScreenHeight(context)} screenwidth ${ScreenUtil.getScreenWidth(context)}")
        engine?.updateExpressions()
    }

    /**
     * Sends transX, transY and scale to pass 0, group 1 as u_OperationMatrix; a null param only
     * logs a warning.
     */
    private fun setOperationMatrix(matrixParam: WallpaperMatrixParam?) {
        if (matrixParam == null) {
            LogUtils.warn(buildTag(), "setOperationMatrix matrixParam is null")
            return
        }
        LogUtils.debug(buildTag(),
                "setOperationMatrix transX: ${matrixParam.transX} transY: ${matrixParam.transY} scale: ${matrixParam.scale}")
        engine?.setPassParameter(0, 1, "u_OperationMatrix",
                matrixParam.transX, matrixParam.transY, matrixParam.scale)
    }

    /**
     * Re-applies the UIFirstUtil render marks for the recorded main and render thread ids.
     */
    private fun removeRenderCallbacks() {
        UIFirstUtil.setRenderUXs(mainThreadId)
        UIFirstUtil.setRenderUX("GLGraffiti", renderThreadId)
    }

    /**
     * Forwards any number of values as one pass parameter; the vararg array is spread into the
     * engine call.
     */
    fun <T> setEngineParam(propLayers: Int, propGroups: Int,
                           paraName: String, vararg values: T) {
        engine?.setPassParameter(propLayers, propGroups, paraName, *values)
    }

    /**
     * Stops the seven scene animators; the digit-change animators are left running.
     */
    private fun stopSceneAnim() {
        LogUtils.debug(buildTag(), "stopSceneAnim")
        engine?.stopAnimator("toDesktop")
        engine?.stopAnimator("aodToDesktop")
        engine?.stopAnimator("toAod")
        engine?.stopAnimator("desktopToAod")
        engine?.stopAnimator("toLock")
        engine?.stopAnimator("toPanoramicAod")
        engine?.stopAnimator("beBurnIn")
    }

    /**
     * Creates and caches a texture for each digit missing from textureMap, reading it from
     * cacheDir, then binds the digits as u_DstTex on right-aligned layers. n digits go to layers
     * 5-n through 4; for example, [3, 0, 0] binds 3 to layer 2 and 0 to layers 3 and 4.
     */
    private fun updateTimeTextures(times: IntArray) {
        val isLandScreen = renderConfig?.isLandScreen == true && ScreenUtil.getRawOrientation(
                context) == Configuration.ORIENTATION_LANDSCAPE
        val postfix = if (isLandScreen) {
            "_land"
        } else {
            "_normal"
        }
        LogUtils.debug(buildTag(), "isLandScreen: $isLandScreen postfix $postfix")
        var time: Int
        for (i in times.indices) {
            time = times[i]
            LogUtils.debug(buildTag(), "updateTimes: $time")
            if (textureMap.containsKey("$time$postfix")) {
                continue
            }
            LogUtils.debug(buildTag(), "updateTimes: $time texture not exist")
            // A missing image is logged and skipped, so the lookup below binds null for that
            // layer.
            if (!File(cacheDir, "$time$postfix.png").exists()) {
                LogUtils.error(buildTag(), "updateTimes: $time$postfix.png not exist")
                continue
            }
            LogUtils.debug(buildTag(), "updateTimes: $time$postfix.png exist")
            val bitmap =
                    BitmapFactory.decodeFile(File(cacheDir, "$time$postfix.png").absolutePath)
            // The !! requires a live engine; with a null engine, createTexture is not called and
            // this throws.
            textureMap["$time$postfix"] = engine?.createTexture(TexCreateInfo(bitmap).apply {
                wrapMode = TexCreateInfo.WrapMode.CLAMP
                filterMode = TexCreateInfo.FilterMode.LINEAR
                flipY = true
            })!!
            bitmap.recycle()
        }
        // Sizes other than 1–4 bind nothing.
        when (times.size) {
            1 -> {
                engine?.setPassParameter(4, 0, "u_DstTex", textureMap["${times[0]}$postfix"])
            }

            2 -> {
                engine?.setPassParameter(3, 0, "u_DstTex", textureMap["${times[0]}$postfix"])
                engine?.setPassParameter(4, 0, "u_DstTex", textureMap["${times[1]}$postfix"])
            }

            3 -> {
                engine?.setPassParameter(2, 0, "u_DstTex", textureMap["${times[0]}$postfix"])
                engine?.setPassParameter(3, 0, "u_DstTex", textureMap["${times[1]}$postfix"])
                engine?.setPassParameter(4, 0, "u_DstTex", textureMap["${times[2]}$postfix"])
            }

            4 -> {
                engine?.setPassParameter(1, 0, "u_DstTex", textureMap["${times[0]}$postfix"])
                engine?.setPassParameter(2, 0, "u_DstTex", textureMap["${times[1]}$postfix"])
                engine?.setPassParameter(3, 0, "u_DstTex", textureMap["${times[2]}$postfix"])
                engine?.setPassParameter(4, 0, "u_DstTex", textureMap["${times[3]}$postfix"])
            }
        }
    }

    /**
     * Fold-state changes are forwarded only in video mode.
     */
    override fun setListener(foldScreenInfo: FoldScreenInfo) {
        if (isVideoMode) {
            clockVideoView?.onFoldStateChange(foldScreenInfo)
        }
    }

    /**
     * In video mode this only calls onDisplayOff on the video view.
     */
    override fun start() {
        if (isVideoMode) {
            clockVideoView?.onDisplayOff()
        }
    }

    /**
     * Sets dualClockOffset and, when the chosen AOD content height is positive, sets the AOD
     * wallpaper height to layoutScale·(height + offset·density). For example, height 300, density
     * 3, dual clock on and layoutScale 1 give 390. The !! throws if create has not yet stored a
     * config.
     */
    private fun updateClockState(isDualClockOpen: Int) {
        dualClockOffset = if (isDualClockOpen == 1) 30.0f else 0.0f
        val isLandScreen =
                ScreenUtil.getRawOrientation(context) == Configuration.ORIENTATION_LANDSCAPE
        val aodClockContentHeight =
                (if (isLandScreen && renderConfig?.isLandScreen == true) renderConfig?.landNumberAodContentHeight else renderConfig?.numberAodContentHeight)!!
        LogUtils.debug(buildTag(),
                "updateClockState dualClockOffset $dualClockOffset isLandScreen $isLandScreen aodClockContentHeight $aodClockContentHeight")
        if (aodClockContentHeight > 0.0f) {
            ScreenUtil.setAodWallpaperHeight(context,
                    layoutScale * (aodClockContentHeight + dualClockOffset * ScreenUtil.getDensity(context)))
        }
    }

    /**
     * Updates the AOD height, then defines the two AOD margin values only when weatherScreenTop is
     * positive. For example, top 500 with the dual clock off on a 2400-pixel screen gives
     * aod_margin_top 500 - 48 = 452, and background_aod_margin_top 500 - 0.162·2400 = 111.2.
     */
    fun changeAodHeight(weatherScreenTop: Int) {
        LogUtils.debug(buildTag(), "changeAodHeight isDualClockOpen $dualClockShowing")
        updateClockState(dualClockShowing)
        val dualClockTopOffset =
                if (dualClockShowing == 1) (ScreenUtil.getDensity(context) * 30.0f) else 0.0f
        if (weatherScreenTop > 0) {
            defineValue("aod_margin_top",
                    weatherScreenTop.toDouble() + dualClockTopOffset + (-0.02f) * ScreenUtil.getScreenHeight(
                            context))
            val aodBackgroundMarginTopFactor: Float
            // A separate-soft device that is folded uses a total factor of -0.182; every other
            // case uses -0.162.
            aodBackgroundMarginTopFactor = if (ScreenUtil.isSeparateSoftDevice()) {
                if (ScreenUtil.isFolded(context)) (-0.162f + (-0.02f)) else (-0.142f + (-0.02f))
            } else {
                (-0.142f + (-0.02f))
            }
            defineValue("background_aod_margin_top",
                    weatherScreenTop.toDouble() + dualClockTopOffset + aodBackgroundMarginTopFactor * ScreenUtil.getScreenHeight(
                            context))
        }
    }

    /**
     * The order matters. isVideoMode must be set before initEngine reads it, and the engine must
     * exist before textures are loaded. renderConfig is stored last. Layout values and digit
     * textures are not set here; setSurface applies them.
     */
    fun create(context: Context, renderConfig: ClockFrameRenderConfig) {
        recordMainThreadId()
        this.context = context
        LogUtils.debug(buildTag(), "create: originScreenWidth = $originScreenWidth")
        screenHeight = ScreenUtil.getScreenHeight(context)
        screenWidth = ScreenUtil.getScreenWidth(context)
        // On tablets and folded tablets, layoutScale keeps its current value.
        if (!ScreenUtil.isTablet() && !ScreenUtil.isCouiFoldedTablet(context)) {
            layoutScale = screenWidth * 1.0f / originScreenWidth
        }
        LogUtils.debug(buildTag(), "create: screenWidth = $screenWidth, " +
                "screenHeight = $screenHeight " +
                "layoutScale = $layoutScale")
        // Anim levels 1 and 2 enable the digit post-processing; any other level, including the
        // default 0, disables it.
        val animLevel = SysApiCompat.getIntProperty("persist.sys.oplus.anim_level", 0)
        LogUtils.debug(buildTag(), "animLevel $animLevel")
        animEnabled = animLevel == 2 || animLevel == 1
        cacheDir = File(renderConfig.zipUri).parent
        LogUtils.debug(buildTag(), "cacheDir: $cacheDir")
        isVideoMode = renderConfig.isVideo
        isHdr = renderConfig.retrieverData.isHDR
        registerDualClockObserver()
        initEngine(renderConfig)
        if (!isVideoMode) {
            loadBackgroundTexture(renderConfig.originWallpaper, "u_ImgTex")
        } else {
            initVideoView(renderConfig)
            loadCoverTexture(renderConfig, "u_CoverTex")
        }
        initVideoTextures(renderConfig)
        this.renderConfig = renderConfig
    }

    /**
     * Defines a named value in the engine's expression context; setExpressionLayout calls
     * updateExpressions after its own defines.
     */
    fun defineValue(name: String, value: Double) {
        engine?.getExpressionContext()?.define(name, value)
        LogUtils.debug(buildTag(), "define [name:$name value:$value]")
    }

    /**
     * Formats the time as four digits: 21:05 gives "2105" in 24-hour mode and "0905" in 12-hour
     * mode. Locale.US keeps the digits ASCII, so digitToInt works on every char.
     */
    fun formatTime(context: Context, timestamp: Long): String {
        val formatStr = if (DateFormat.is24HourFormat(context)) {
            "HHmm"
        } else {
            "hhmm"
        }
        return SimpleDateFormat(formatStr, Locale.US).format(Date(timestamp))
    }

    /**
     * Rebuilds the digit cache from the clock time kept in a global setting and binds the same
     * digits as both destination (inside updateTimeTextures) and source on layers 1–4. No
     * transition is pending afterwards. Settings.Global.getLong without a default throws if the
     * setting is absent.
     */
    fun refreshSrcTextures() {
        clearTextureMap()
        val time: Long = Settings.Global.getLong(context.contentResolver, "colorful_engine_system_clock_time")
        currentTime = formatTime(context, time)
        updateTimeTextures(intArrayOf(currentTime[0].digitToInt(),
                currentTime[1].digitToInt(), currentTime[2].digitToInt(),
                currentTime[3].digitToInt()))
        val isLandScreen = renderConfig?.isLandScreen == true && ScreenUtil.getRawOrientation(
                context) == Configuration.ORIENTATION_LANDSCAPE
        val postfix = if (isLandScreen) {
            "_land"
        } else {
            "_normal"
        }
        LogUtils.debug(buildTag(),
                "currentTime: $currentTime isLandScreen: $isLandScreen postfix $postfix")
        engine?.setPassParameter(1, 0, "u_SrcTex",
                textureMap[currentTime[0].digitToInt().toString() + postfix])
        engine?.setPassParameter(2, 0, "u_SrcTex",
                textureMap[currentTime[1].digitToInt().toString() + postfix])
        engine?.setPassParameter(3, 0, "u_SrcTex",
                textureMap[currentTime[2].digitToInt().toString() + postfix])
        engine?.setPassParameter(4, 0, "u_SrcTex",
                textureMap[currentTime[3].digitToInt().toString() + postfix])
    }

    fun setSceneInfo(sceneInfo: SceneInfo) {
        sceneId = sceneInfo.sceneId
        if (isVideoMode) {
            clockVideoView?.onSceneChange(sceneInfo)
        }
    }

    /**
     * Destroys and recreates the engine for a new config. Textures and the video surface are
     * released first because they are freed through the old engine. layoutScale is reset to 1 and
     * is not recomputed here. refreshSrcTextures runs before this.renderConfig is replaced, so its
     * orientation check still uses the previous config.
     */
    fun rebuild(context: Context, renderConfig: ClockFrameRenderConfig) {
        LogUtils.debug(buildTag(), "reBuild")
        screenHeight = ScreenUtil.getScreenHeight(context)
        screenWidth = ScreenUtil.getScreenWidth(context)
        layoutScale = 1.0f
        releaseTextures()
        releaseVideoTextures()
        isVideoMode = renderConfig.isVideo
        cacheDir = File(renderConfig.zipUri).parent
        LogUtils.debug(buildTag(), "cacheDir: $cacheDir")
        releaseEngine()
        initEngine(renderConfig)
        setExpressionData(renderConfig)
        initClockFrameMatrix(context, renderConfig)
        refreshSrcTextures()
        if (renderConfig.isVideo) {
            initVideoView(renderConfig)
            loadCoverTexture(renderConfig, "u_CoverTex")
            setEngineParam(0, 0, "u_mode", 0.0f)
            setEngineParam(0, 1, "u_mode2", 0.0f)
        } else {
            loadBackgroundTexture(renderConfig.originWallpaper, "u_ImgTex")
            setEngineParam(0, 0, "u_mode", 1.0f)
            setEngineParam(0, 1, "u_mode2", 1.0f)
        }
        initVideoTextures(renderConfig)
        this.renderConfig = renderConfig
    }

    /**
     * Applies a new clock time. With the screen off, or an unchanged time, it only renders a
     * frame; oldTime is not updated while the screen is off. Otherwise it counts the changed
     * digits and, under the lock, loads destination textures. It animates only when the keyguard
     * is locked, the count is 1–4 and needAni is true.
     */
    override fun onPosition(needAni: Boolean, updateTime: Long) {
        LogUtils.debug(buildTag(),
                "updateClockTime isScreenOn $isScreenOn needAni $needAni updateTime $updateTime")
        if (!isScreenOn) {
            engine?.renderFrame()
            return
        }
        val time = formatTime(context, updateTime)
        LogUtils.info(buildTag(),
                "updateClockTime time $time currentTime $currentTime oldTime $oldTime")
        if (time == oldTime) {
            engine?.renderFrame()
            LogUtils.debug(buildTag(), "updateClockTime time is same")
        } else {
            oldTime = time
            val isLock =
                    (context.getSystemService("keyguard") as KeyguardManager).isKeyguardLocked
            LogUtils.info(buildTag(),
                    "SettingsValueChangeContentObserver currentTime $currentTime  newTime $time isLock $isLock")
            val changeCount = countChangedDigits(time)
            LogUtils.debug(buildTag(), "updateClockTime changeCount $changeCount")
            lock.withLock {
                val name = selectChangeAnim(changeCount, time)
                LogUtils.debug(buildTag(), "updateClockTime changeCount $changeCount name $name")
                if (isLock && changeCount != -1 && needAni) {
                    ScreenControlUtil.stateToDoze(2000.0f)
                    playChangeAnimator(changeCount, name)
                } else {
                    isAnimPlaying = false
                    engine?.seekAnimatorToEnd(name)
                    currentTime = oldTime
                    exchangeSrcDst(intArrayOf(1, 2, 3, 4))
                    engine?.seekAnimator(name, 0.0)
                    engine?.renderFrame()
                    if (canStopAnimation()) {
                        engine?.stopRender()
                    }
                }
            }
        }
    }

    /**
     * Re-applies the whole layout for a new surface size in this order: AOD height, expression
     * data, matrix, digit textures, scale, and then the surface itself. Finally it jumps without
     * animation to the given scene: 1 goes to panoramic AOD or plain AOD depending on enableAnim,
     * 2 goes to lock, 3 goes to desktop. A null surface skips all of this, but the engine is still
     * marked surface-ready.
     */
    override fun setSurface(surface: Surface?, width: Int, height: Int, currentScene: Int, enableAnim: Boolean) {
        updateClockState(dualClockShowing)
        removeRenderCallbacks()
        engine?.setSurfaceListener(null)
        if (surface == null) {
            LogUtils.warn(buildTag(), "render setSurface surface null")
        } else {
            if (!ScreenUtil.isTablet() && !ScreenUtil.isCouiFoldedTablet(context)) {
                layoutScale = width * 1.0f / originScreenWidth
            }
            screenWidth = width
            screenHeight = height
            engine?.setScreenSize(width, height)
            // The !! throws if create has not stored a config yet.
            setExpressionData(renderConfig!!)
            initClockFrameMatrix(context, renderConfig!!)
            refreshSrcTextures()
            LogUtils.debug(buildTag(),
                    "render setSurface rotationScreen [width:$width height:$height] layoutScale: $layoutScale currentScene $currentScene")
            renderConfig?.retrieverData?.let {
                updateScale(width, height, it)
            }
            engine?.setSurface(surface, width, height)
            when (currentScene) {
                1 -> {
                    if (enableAnim) {
                        toPanoramicAod(false)
                    } else {
                        // A leaveType of 0 makes changeAodHeight skip the margin values, since
                        // only positive tops define them.
                        toAod(0, false, false)
                    }
                }

                2 -> {
                    toLock(false)
                }

                3 -> {
                    toDesktop(false, false)
                }
            }
        }
        engine?.setSurfaceReady(true)
        LogUtils.debug(buildTag(), "render setSurface [width:$width height:$height]")
    }

    /**
     * leaveType is passed on as changeAodHeight's weatherScreenTop; coming from the desktop
     * selects "desktopToAod" instead of "toAod".
     */
    fun toAod(leaveType: Int, enableAnim: Boolean, isFormDesktop: Boolean) {
        LogUtils.debug(buildTag(), "toAod fromDesktop $isFormDesktop")
        changeAodHeight(leaveType)
        playSceneAnimator(if (isFormDesktop) "desktopToAod" else "toAod", enableAnim)
    }

    fun toDesktop(enableAnim: Boolean, fromAod: Boolean) {
        LogUtils.debug(buildTag(), "toDesktop fromAod $fromAod")
        playSceneAnimator(if (fromAod) "aodToDesktop" else "toDesktop", enableAnim)
    }

    /**
     * lock_margin_top is defined from the clock's bottom position before the animator plays, so it
     * is in place when the lock animation starts.
     */
    fun toLock(enableAnim: Boolean) {
        LogUtils.debug(buildTag(), "toLock")
        val lockMarginTop = ScreenUtil.getClockBottomPosition(context)
        LogUtils.debug(buildTag(), "toLock lockMarginTop $lockMarginTop")
        defineValue("lock_margin_top", lockMarginTop.toDouble())
        playSceneAnimator("toLock", enableAnim)
    }

    /**
     * Defines the same lock_margin_top value as toLock, then plays "toPanoramicAod".
     */
    fun toPanoramicAod(enableAnim: Boolean) {
        LogUtils.debug(buildTag(), "toPanoramicAod enableAnim $enableAnim")
        val lockMarginTop = ScreenUtil.getClockBottomPosition(context)
        LogUtils.debug(buildTag(), "toLock lockMarginTop $lockMarginTop")
        defineValue("lock_margin_top", lockMarginTop.toDouble())
        playSceneAnimator("toPanoramicAod", enableAnim)
    }

    /**
     * Updates the AOD height in every case. While a digit change is animating, it first stops all
     * four change animators and commits the final digits. That commit jumps "fourNumberChange" to
     * its end, copies oldTime, swaps sources and rewinds. The burn-in animator then plays, and
     * playAnimator starts rendering again.
     */
    fun beBurnIn(weatherScreenTop: Int) {
        LogUtils.debug(buildTag(), "beBurnIn isDualClockOpen $dualClockShowing")
        changeAodHeight(weatherScreenTop)
        if (!isScreenOn) {
            return
        }
        // Without a running digit change animation the burn-in animation can start directly
        if (engine?.isAnimatorPlaying("oneNumberChange") != true
                && engine?.isAnimatorPlaying("twoNumberChange") != true
                && engine?.isAnimatorPlaying("threeNumberChange") != true
                && engine?.isAnimatorPlaying("fourNumberChange") != true) {
            playSceneAnimator("beBurnIn", true)
            return
        }
        engine?.stopAnimator("oneNumberChange")
        engine?.stopAnimator("twoNumberChange")
        engine?.stopAnimator("threeNumberChange")
        engine?.stopAnimator("fourNumberChange")
        engine?.stopRender()
        engine?.seekAnimatorToEnd("fourNumberChange")
        currentTime = oldTime
        exchangeSrcDst(intArrayOf(1, 2, 3, 4))
        engine?.seekAnimator("fourNumberChange", 0.0)
        playSceneAnimator("beBurnIn", true)
    }

    /**
     * Turning the screen on re-applies the stored clock time with needAni false, so digits jump
     * without animation. With the AOD switch enabled in scene 1, the burn-in animator is also
     * jumped to its end. Turning the screen off cancels the freeze task.
     */
    fun onScreenOnChanged(isOn: Boolean) {
        LogUtils.debug(buildTag(), "screenOnChange isScreenOn: $isOn")
        isScreenOn = isOn
        if (isOn) {
            val newTime: Long = Settings.Global.getLong(context.contentResolver, "colorful_engine_system_clock_time")
            onPosition(false, newTime)
            if (isAodSwitchEnabled() && sceneId == 1) {
                engine?.seekAnimatorToEnd("beBurnIn")
            }
        } else {
            ScreenControlUtil.cancelFreezeTask()
        }
    }

    /**
     * In video mode, the mute flag is forwarded to the video view's onVisibleChange.
     */
    override fun setMute(mute: Boolean) {
        if (isVideoMode) {
            clockVideoView?.onVisibleChange(mute)
        }
    }

    /**
     * Pending main-thread posts are removed first, so queued end-of-animation work does not run
     * after teardown. All textures are destroyed before engine.destroy because they are freed
     * through the engine.
     */
    override fun release() {
        mainHandler.removeCallbacksAndMessages(null)
        clearTextureMap()
        releaseTextures()
        releaseVideoTextures()
        if (dualClockObserver != null) {
            context.contentResolver.unregisterContentObserver(dualClockObserver!!)
        }
        engine?.destroy()
        UIFirstUtil.removeKeyThreads(mainThreadId, renderThreadId)
        UIFirstUtil.unSetRenderUXs(mainThreadId, renderThreadId)
        LogUtils.debug(buildTag(), "render release")
    }

    /**
     * Reacts to changes of the dual-clock setting, refreshing the stored value and the AOD height
     * only when the value actually differs.
     */
    inner class DualClockObserver(handler: Handler) : ContentObserver(handler) {
        override fun onChange(selfChange: Boolean) {
            val isDualClockOpen = Settings.System.getInt(context.contentResolver,
                    "oplus_keyguardstyle_dual_clock_showing", 0)
            LogUtils.debug(buildTag(), "Is double clock open $isDualClockOpen")
            if (dualClockShowing != isDualClockOpen) {
                dualClockShowing = isDualClockOpen
                updateClockState(isDualClockOpen)
            }
        }
    }

    /**
     * Color channels in the 0..1 range produced by parseColor.
     */
    data class ColorData(val colorR: Float, val colorG: Float, val colorB: Float)

    companion object
}
