/*
 * Plays an animated WebP file as a wallpaper element, drawing its frames onto a Surface over a
 * background color with a fade alpha and a center scale. Glide loads the file into webpTarget,
 * which swaps in the new WebpDrawable and registers this object as its Drawable callback, end
 * listener and per-frame listener, then starts it and fades it in. Each pass ends in
 * webpAnimationCallback, which counts passes against repeatCount, restarts, or arms a stop at a
 * middle frame that maybeStopAtFrame enforces before onPlayComplete sends the next command.
 * Variable listeners, screen and AOD transitions, pause and resume all write the same shared
 * flags, so the order in which they set isPlayingAodAnim, isPlayComplete and the frame indexes
 * decides what plays next.
 */
package com.heytap.colorfulengine.wallpaper.rendertype.stickwallpaper.element.webp

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.view.MotionEvent
import android.view.Surface
import android.view.SurfaceHolder
import android.view.animation.PathInterpolator
import androidx.core.animation.doOnEnd
import androidx.core.graphics.drawable.toBitmap
import androidx.vectordrawable.graphics.drawable.Animatable2Compat
import com.bumptech.glide.Glide
import com.bumptech.glide.MemoryCategory
import com.heytap.colorfulengine.wallpaper.rendertype.stickwallpaper.ParamsBean
import com.heytap.colorfulengine.wallpaper.rendertype.stickwallpaper.element.BaseStickElement
import com.oplus.webp.decoder.WebpDrawable
import com.oplus.webp.decoder.WebpDrawableTransformation
import com.oplus.webp.decoder.WebpFrameLoader
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.load.resource.bitmap.FitCenter
import com.bumptech.glide.request.transition.Transition
import app.common.FileUtils
import app.common.LogUtils
import app.common.StatisticsUtils
import statistics.UserWidgetTrack
import kotlin.math.max
import kotlin.math.min

/**
 * Hosts one WebP animation for a stick wallpaper; onAodShownAfterEnterAnim is invoked by
 * onPlayComplete when an AOD animation ends while AOD is visible.
 */
class WebpElement(
    context: Context,
    bean: ParamsBean,
    private val onAodShownAfterEnterAnim: (() -> Unit)? = null
) : BaseStickElement(context, bean), Drawable.Callback, WebpFrameLoader.EveryFrameListener {

    companion object {
        private const val TAG = "WebpElement"

        /**
         * Shared by every fade, so fade in and fade out use the same curve and the 175 ms
         * ANIM_DURATION.
         */
        private val FADE_ANIM_INTERPOLATOR =
            PathInterpolator(.3f, 0f, .1f, 1f)

        /**
         * A fade out shrinks the bitmap to 0.8 of displayRect and a fade in grows it back to 1,
         * unless the element is non-scalable.
         */
        private const val SCALE_MIN_VALUE = .8f
        private const val SCALE_MAX_VALUE = 1f
        private const val ALPHA_MIN_VALUE = 0
        private const val ALPHA_MAX_VALUE = 255
        private const val ANIM_DURATION = 175L
    }

    /**
     * Filtering and dithering smooth the bitmap when drawBitmap scales it from sourceRect into the
     * faded displayRect.
     */
    private val bitmapPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        isFilterBitmap = true
        isDither = true
    }
    /**
     * Holds the drawable's intrinsic size at the origin and is the source region of every
     * drawBitmap call.
     */
    private val sourceRect = Rect()
    /**
     * An intrinsic-size box centered on emptyRect, recomputed by updateRect on load and by
     * onEmptyRectChanged; it is also the click hit area.
     */
    private val displayRect = Rect()
    private var surface: Surface? = null
    /**
     * Latest requested file from the finalVideo variable; it can run ahead of what is loaded or
     * playing.
     */
    private var fileName: String = ""
    /**
     * Snapshot of fileName taken when a Glide load starts, so onResourceReady records the file
     * that was actually requested even if fileName changed meanwhile.
     */
    private var readyLoadFileName: String = ""
    /**
     * File of the drawable now held; comparing it with fileName decides whether a change restarts
     * the same drawable or loads a new one.
     */
    private var currentPlayFileName: String = ""
    /**
     * Toggled on each invalidateDrawable call so that only every second invalidation requests a
     * render.
     */
    private var isOddInvalidation = false
    private var playSpeed: Float = 1.0f
    /**
     * Number of passes to play: the integer part counts full passes, and when AOD animation is
     * supported a fractional part makes play stop partway through one more pass, so 2.5 plays two
     * full passes and then stops halfway.
     */
    private var repeatCount: Float = 1.0f
    internal var backgroundColor = Color.BLACK
    /**
     * Current fade alpha in 0..255; it is applied to the drawable and is the starting point of the
     * next fade.
     */
    private var fadeAlphaValue = ALPHA_MAX_VALUE
    internal var fadeScaleValue = SCALE_MAX_VALUE
    private var startFrameIndex: Int = 0
    private var stopFrameIndex: Int = -1
    private var pauseDate = ""
    private var isResumed = false
    private var isFadeIn = false

    /** 是否是不可缩放元素 */
    private var isNonScalable: Boolean

    /**
     * 标志位。
     * 当stopFrameIndex不为-1时使用该标志位进行播放中间帧。
     * 开始播放时为false，准备播放stopFrameIndex时置为true，准备播放第一帧时置为false，停止播放stopFrameIndex帧时置为false
     */
    private var isStopAtAMiddleFrame = false

    /** 是否正在播放AOD动画。WebP动画结束后会根据该状态去判断是否需要通知AOD生成最后效果。 */
    private var isPlayingAodAnim = false

    /**
     * Set when resume plays the enter animation on a screen-off-to-on change, and cleared by
     * onPlayComplete.
     */
    private var ignoreScreenOnAnim = false

    private var isForceDrawBlackFrame = false
    internal var isForceDrawFirstFrame = false
    internal var webpDrawable: WebpDrawable? = null
    private var isPlayComplete = false
    private var isLoadingRes = false
    private var loadResStartTime = 0L
    /**
     * Completed passes since the last startDrawableAnimate, compared with repeatCount in
     * webpAnimationCallback.
     */
    private var currentPlayCount = 0
    private var fadeAnim: ValueAnimator? = null
    /**
     * When true, the next end of a pass marks play complete without restarting or sending any
     * command; onMiniLauncherStateChange sets it on entering the Mini-Launcher.
     */
    private var finishAtCurrentPlay: Boolean = false

    /**
     * Because resetAndPlay sets the loop count to 1, this runs at the end of every pass and
     * decides whether to stop, replay, or stop later at a middle frame.
     */
    private val webpAnimationCallback = object : Animatable2Compat.AnimationCallback() {
        override fun onAnimationEnd(drawable: Drawable) {
            super.onAnimationEnd(drawable)
            currentPlayCount++
            LogUtils.debug(TAG, "on playback complete $currentPlayCount/$repeatCount")
            // The branches are checked in order, so a pending Mini-Launcher finish wins over any
            // remaining repeats.
            when {
                finishAtCurrentPlay -> {
                    finishAtCurrentPlay = false
                    isPlayComplete = true
                }
                (repeatCount.toInt() > currentPlayCount) -> {
                    webpDrawable?.startRun(false)
                    isStopAtAMiddleFrame = false
                    isPlayComplete = false
                }
                else -> {
                    if (isSupportAodAnim()) {
                        // Tests the first decimal of repeatCount: 2.5 gives 25 % 10 = 5, so a
                        // middle stop is needed, while 2.0 gives 0 and play completes now. Later
                        // digits are dropped, so 2.05 counts as whole.
                        isStopAtAMiddleFrame = (repeatCount * 10).toInt() % 10 != 0
                        if (isStopAtAMiddleFrame) {
                            webpDrawable?.let {
                                // The leftover fraction of the frame count: with 40 frames and
                                // repeatCount 2.5, 100 % 40 = 20, so play stops at frame 20.
                                stopFrameIndex =
                                    (repeatCount * it.getFrameCount() % it.getFrameCount()).toInt()
                                LogUtils.debug(
                                    TAG,
                                    "onAnimationEnd stopFrameIndex = $stopFrameIndex"
                                )
                                it.startRun(false)
                            }
                            // Returning here skips onPlayComplete; maybeStopAtFrame calls it once
                            // the extra pass reaches stopFrameIndex.
                            return
                        }
                    }
                    onPlayComplete()
                }
            }
        }
    }

    /**
     * Restarts the drawable from startFrameIndex. It is posted rather than run directly, so
     * onFinalVideoChange can drop an earlier pending restart.
     */
    private val animRunnable = Runnable {
        webpDrawable?.takeIf { it.isRunning() }?.stop()
        webpDrawable?.start(startFrameIndex)
    }
    /**
     * Receives Glide's result for loadSource; both onResourceReady and onLoadFailed clear
     * isLoadingRes.
     */
    private val webpTarget: CustomTarget<Drawable> = object : CustomTarget<Drawable>() {
        override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
            // Resets the play-position flags so the new drawable starts clean instead of
            // inheriting the previous file's stop or first-frame request.
            finishAtCurrentPlay = false
            isForceDrawFirstFrame = false
            isPlayFromStartFrameIndex = false
            isLoadingRes = false
            // The old drawable is detached and stopped before the swap, so its frames and end
            // events can no longer drive this element.
            webpDrawable?.setCallback(null)
            webpDrawable?.unregisterAnimationCallback(webpAnimationCallback)
            webpDrawable?.setEveryFrameListener(null)
            webpDrawable?.stop()
            if (resource is WebpDrawable) {
                webpDrawable = resource
                // Uses readyLoadFileName, not fileName, because fileName may have changed while
                // the load was in flight.
                currentPlayFileName = readyLoadFileName
                updateRect(resource)
                resetAndPlay(resource)
            } else {
                webpDrawable = null
                LogUtils.error(TAG, "onResourceReady: Can't load webp drawable. resource = $resource")
            }
        }

        override fun onLoadFailed(errorDrawable: Drawable?) {
            isLoadingRes = false
            StatisticsUtils.reportResourceLoadFailed(
                TAG,
                "webp",
                getVideoFilePath(fileName),
                ""
            )
        }

        override fun onLoadCleared(placeholder: Drawable?) {
            LogUtils.error(TAG, "onLoadCleared: Can't load webp drawable.")
        }
    }

    /**
     * Reads the initial settings from the variable manager; a missing manager or value leaves each
     * default in place.
     */
    init {
        // The memory category is set on the shared Glide instance for this context, so it also
        // applies to other loads that use it.
        Glide
            .get(context)
            .setMemoryCategory(MemoryCategory.LOW)
        // Only the exact string 1.0 makes the element non-scalable; any other value, or null,
        // leaves fade scaling on.
        isNonScalable =
            TextUtils.equals(paramsBean.variableManager?.getValue("is_non_scalable"), "1.0")
        fileName = paramsBean.variableManager?.getValue("finalVideo") ?: ""

        // Init properties
        playSpeed = paramsBean.variableManager?.getValue("speed")?.toFloat() ?: 1.0f
        // toFloat throws NumberFormatException for a non-numeric value, here and for speed above,
        // and Color.parseColor throws IllegalArgumentException for an unknown color, so a
        // malformed setting fails construction.
        paramsBean.variableManager?.getValue("repeatCount")
            ?.let { repeatCount = it.toFloat() }
        paramsBean.variableManager?.getValue("background")
            ?.let { backgroundColor = Color.parseColor(it) }

        // These listeners keep the same fields current after construction.
        addAllVarChangeListener()
    }

    /**
     * 播放渐显，渐隐动画
     * @param isShow 为true时执行渐显，为false时执行渐隐
     * @param callback 动画结束后执行回调
     */
    private fun doFadeAnim(
        drawable: WebpDrawable,
        isShow: Boolean,
        callback: ((Animator) -> Unit)?
    ) {
        // isFadeIn is set before the running fade is cancelled because cancel also runs that
        // fade's end callback; the fade-out callback in onFinalVideoChange then already sees
        // isFadeIn true and skips loading.
        isFadeIn = isShow
        cancelFadeAnim()
        // Starts from the current alpha, so a fade that interrupts another continues from where
        // that one stopped instead of jumping.
        val startAlpha: Int = fadeAlphaValue
        val endAlpha: Int = if (isShow) ALPHA_MAX_VALUE else ALPHA_MIN_VALUE
        // Non-scalable elements keep scale 1 at both ends, so only alpha changes.
        val startScale: Float = if (isNonScalable) SCALE_MAX_VALUE else fadeScaleValue
        val endScale: Float = if (!isShow && !isNonScalable) {
            SCALE_MIN_VALUE
        } else {
            SCALE_MAX_VALUE
        }
        LogUtils.debug(
            TAG,
            "doFadeAnim: isShow = $isShow, isFadeIn = $isFadeIn"
                    + ", Alpha = {$startAlpha -> $endAlpha}, Scale = {$startScale -> $endScale}"
        )

        // 出现过程中快速出现退出消失过程时直接过滤掉消失回调
        if (isShow != isFadeIn) {
            return
        }

        // Anim
        val anim = ValueAnimator.ofFloat(0f, 1f).apply {
            if (callback != null) {
                doOnEnd(callback)
            }

            duration = ANIM_DURATION
            interpolator = FADE_ANIM_INTERPOLATOR
            addUpdateListener {
                // Blends linearly between the end points using the interpolated fraction. For a
                // fade out from 255 to 0 and from 1 to 0.8, fraction 0.5 gives alpha 127 after
                // truncation and scale 0.9.
                val fraction = animatedValue as Float
                val alpha = startAlpha + (endAlpha - startAlpha) * fraction
                val scale = startScale + (endScale - startScale) * fraction
                // update requests a render on each step, so every animator tick redraws the frame.
                update(
                    drawable = drawable,
                    fadeAlphaValue = alpha.toInt(),
                    fadeScaleValue = scale
                )
            }
            start()
        }
        fadeAnim = anim
    }

    private fun draw(surface: Surface, callback: (Canvas) -> Unit) {
        // Locks a hardware canvas, lets the caller paint, then posts it; an IllegalStateException
        // from locking or posting is logged and that frame is dropped.
        try {
            val canvas = surface.lockHardwareCanvas()
            callback(canvas)
            surface.unlockCanvasAndPost(canvas)
        } catch (e: IllegalStateException) {
            LogUtils.error(TAG, "draw fail. e = ${e.message}")
        }
    }

    private fun addAllVarChangeListener() {
        // Values arrive as strings and go through toFloat first, so 12.0 is accepted as frame 12.
        addVariableChangeListener("startFrameIndex") { value ->
            startFrameIndex = value.toFloat().toInt()
        }
        addVariableChangeListener("stopFrameIndex") { value ->
            stopFrameIndex = value.toFloat().toInt()
            // Only positive indexes arm the middle-frame stop; 0 or -1 store the index but leave
            // the flag unchanged.
            if (stopFrameIndex > 0) {
                isStopAtAMiddleFrame = true
            }
        }
        addVariableChangeListener("speed") { value ->
            playSpeed = value.toFloat()
        }
        addVariableChangeListener("repeatCount") { value ->
            repeatCount = value.toFloat()
        }
        addVariableChangeListener("background") { value ->
            backgroundColor = Color.parseColor(value)
        }
        // Any value that truncates to 1, such as 1 or 1.0, replays from scratch, but only while
        // visible.
        addVariableChangeListener("shouldReplay") {
            val replay = it.toFloat().toInt() == 1
            LogUtils.debug(
                TAG,
                "shouldReplay = $replay, repeatCount = $repeatCount"
                        + ", currentPlayCount = $currentPlayCount, playSpeed = $playSpeed"
                        + ", visible = ${visible}"
            )
            if (replay && visible) {
                startDrawableAnimate(true)
            }
        }
        addVariableChangeListener("finalVideo") { value ->
            onFinalVideoChange(value)
        }
        // This is checked once, so the charging listener exists only if isResponseBatteryState was
        // true when the constructor ran.
        if (isResponseBatteryState) {
            addVariableChangeListener("is_battery_charging") {
                // Replays the state animation only when nothing AOD-related is on screen or
                // playing.
                if (visible && !isPlayingAodAnim && !isAodVisible) {
                    LogUtils.debug(TAG, "playCurrentStateAnim when battery charging state change.")
                    sendCommand("playCurrentStateAnim")
                }
            }
        }
    }

    private fun cancelFadeAnim() {
        // Only a running animator is cancelled and cleared, and cancelling also fires its end
        // callback.
        fadeAnim?.takeIf { it.isRunning }?.let {
            it.cancel()
            fadeAnim = null
        }
    }

    /** 强制绘制第一帧。 */
    private fun forceDrawFirstFrame() {
        // Play stops first so later invalidations cannot replace the first frame; onDrawFrame then
        // consumes isForceDrawFirstFrame once.
        webpDrawable?.stop()

        isForceDrawFirstFrame = true
        requestRender()
    }

    private fun getCurrentFrame(drawable: WebpDrawable): Bitmap {
        // Before the first onResume only the first frame is used; after that, the drawable is
        // rendered to a bitmap at its current frame.
        val bitmap = if (isResumed) {
            drawable.toBitmap()
        } else {
            val firstFrame = drawable.getFirstFrame()
            val recycled = drawable.isRecycled()
            LogUtils.debug(
                TAG,
                "getCurrentFrame: load first frame. FirstFrame = $firstFrame, isRecycled = $recycled"
            )
            drawable.getFirstFrame()
        }
        return bitmap
    }

    /**
     * Includes hashCode so log lines from different instances can be told apart.
     */
    private fun getLogTag() = "$TAG-${hashCode()}"

    private fun loadSource(forceShow: Boolean = false) {
        LogUtils.debug(TAG, "loadSource: fileName = $fileName, visible = ${visible}, forceShow = $forceShow")
        if (isDestroyed) {
            LogUtils.error(TAG, "Can't load source because element is destroyed.")
            return
        }
        // Loading is skipped while hidden unless forced; onSurfaceCreate and a failed restart in
        // resume force it.
        if (visible || forceShow) {
            // The same FitCenter is applied to plain results and, through
            // WebpDrawableTransformation, to WebpDrawable results.
            val transformation = FitCenter()
            readyLoadFileName = fileName
            isLoadingRes = true
            // updateRect logs the time elapsed since this point as the load cost.
            loadResStartTime = System.currentTimeMillis()
            Glide.with(context)
                .load(getVideoFilePath(readyLoadFileName))
                .optionalTransform(transformation)
                .optionalTransform(WebpDrawable::class.java, WebpDrawableTransformation(transformation))
                .into(webpTarget)
        }
    }

    /**
     * Set once the drawable shows startFrameIndex in the current pass, so frames seen before that
     * point cannot trigger a middle-frame stop.
     */
    private var isPlayFromStartFrameIndex = false

    private fun maybeStopAtFrame(drawable: WebpDrawable, frameIndex: Int) {
        // Called for every frame. It does nothing unless a middle stop is armed and frameIndex
        // lies in 0 until frameCount, so the default -1 never stops play.
        val frameCount: Int = drawable.getFrameCount()
        val isValidStopIndex = frameIndex in 0..frameCount - 1
        if (isStopAtAMiddleFrame && isValidStopIndex) {
            if (drawable.getFrameIndex() == startFrameIndex) {
                isPlayFromStartFrameIndex = true
            }
            // The last frame is excluded. Example: with 40 frames and stop index 20, once
            // startFrameIndex has been seen, the first frame at index 20 or later stops play and
            // completes it.
            if (isPlayFromStartFrameIndex
                && drawable.getFrameIndex() != frameCount - 1
                && drawable.getFrameIndex() >= frameIndex
            ) {
                LogUtils.debug(TAG, "stopAtFrame: $frameIndex")
                drawable.stop()
                isStopAtAMiddleFrame = false
                onPlayComplete()
            } else {
                // Frames before the stop point request a render explicitly.
                requestRender()
            }
        }
    }

    private fun onFinalVideoChange(value: String) {
        LogUtils.debug(
            TAG,
            "onFinalVideoChange: video[$fileName] src changed to $value"
                + ", currentPlayFileName = $currentPlayFileName"
        )
        // fileName is stored even while hidden, so resume can notice the change and load the new
        // file.
        fileName = value

        // 如果当前元素不可见时，就不重新加载资源。
        if (!visible) {
            LogUtils.error(TAG, "onFinalVideoChange: Don't need to be load res because non-visible.")
            return
        }
        // For the same file, the existing drawable is replayed instead of being reloaded.
        val sameSource = currentPlayFileName == value
        if (sameSource) {
            webpDrawable?.takeIf { it.isRunning() }?.stop()
            isPlayFromStartFrameIndex = false

            if (isSupportAodAnim()) {
                LogUtils.debug(TAG, "finalVideoChange: startFrameIndex = $startFrameIndex")
                // Removing the pending runnable first keeps only one delayed restart, 16 ms out,
                // when changes arrive quickly.
                mainHandler.removeCallbacks(animRunnable)
                mainHandler.postDelayed(animRunnable, 16)
            } else {
                webpDrawable?.startRun(true)
            }
            return
        }
        webpDrawable?.let { drawable ->
            drawable.stop()
            // Outside AOD play, the old content fades out, and the new file loads only if no
            // fade-in started in the meantime; during AOD play it loads at once.
            if (!isPlayingAodAnim) {
                doFadeAnim(drawable, false) {
                    if (!isFadeIn) loadSource()
                }
                return
            }
        }
        // Also reached when there is no drawable yet.
        loadSource()
    }

    private fun onPlayComplete() {
        // Marks play finished and picks the follow-up. During AOD play it either notifies that AOD
        // is shown or, with no middle stop set, refreshes weather data and then sends clickResume;
        // otherwise it sends clickResume at once.
        isPlayComplete = true
        isPlayFromStartFrameIndex = false
        ignoreScreenOnAnim = false
        if (isPlayingAodAnim) {
            isPlayingAodAnim = false
            if (isAodVisible) {
                onAodShownAfterEnterAnim?.invoke()
            } else {
                // Only when stopFrameIndex is still -1 does the weather refresh and clickResume
                // follow.
                if (stopFrameIndex == -1) {
                    updateWeatherData {
                        sendCommand("clickResume")
                    }
                }
            }
        } else {
            sendCommand("clickResume")
        }
    }

    private fun resetAndPlay(drawable: WebpDrawable) {
        // The order matters: alpha, single-pass looping and all three callbacks are set before
        // play starts, so the first frame and the first end event already reach this element.
        drawable.setAlpha(fadeAlphaValue)
        drawable.setLoopCount(1)
        drawable.setCallback(this@WebpElement)
        drawable.registerAnimationCallback(webpAnimationCallback)
        drawable.setEveryFrameListener(this@WebpElement)

        if (visible) {
            startDrawableAnimate(false)
        } else {
            LogUtils.error(TAG, "Can not start play webp because visible is false.")
        }
        // Draws once right away, so the new content appears even when it is not playing.
        onDrawFrame()
        // Fades in from the current fadeAlphaValue, for example from 0 after a fade out.
        doFadeAnim(drawable, true, null)
    }

    private fun resumePlayEnterAnimOrCurrentAnim() {
        updateWeatherData(null)

        // 执行恢复动作
        val playEnterAnim =
            !TextUtils.isEmpty(pauseDate) && !TextUtils.equals(pauseDate, UserWidgetTrack.today())
        // The enter animation plays only when onPause recorded a day that differs from today. If
        // the command is not handled, including when externalCommand is null, the normal resume
        // follows.
        val playedAnimSuccess = playEnterAnim && sendCommand("playEnterAnim")
        if (playedAnimSuccess) {
            LogUtils.debug(TAG, "onResume: playEnterAnim.")
        } else {
            LogUtils.debug(TAG, "onResume: video[$currentPlayFileName] src changed to $fileName")
            // A changed, non-empty file name drops the old drawable and reloads.
            if (!TextUtils.isEmpty(fileName) && !TextUtils.equals(currentPlayFileName, fileName)) {
                webpDrawable = null
                loadSource()
            } else {
                if (webpDrawable != null && !webpDrawable!!.isRunning()) {
                    webpDrawable!!.setPlaySpeed(playSpeed)
                    // If the drawable refuses to start, the file is reloaded with forceShow so
                    // visibility cannot block it.
                    val success = webpDrawable!!.startRun(true)
                    if (!success) {
                        LogUtils.debug(TAG, "onResume: reloadSource $fileName")
                        loadSource(true)
                    }
                    // The pass counter restarts only after a finished play; an interrupted play
                    // keeps its count.
                    if (isPlayComplete) {
                        currentPlayCount = 0
                    }
                    isPlayComplete = false
                }
            }
        }
    }

    private fun resumePlaySystemAodAnim() {
        // With element AOD enabled, a visible AOD plays the front section, a screen-off-to-on
        // change plays the enter animation, the Mini-Launcher shows the last frame of the current
        // state, and anything else continues play. Without element AOD, the AOD and Mini-Launcher
        // cases draw a static first frame instead.
        if (isElementAodEnable()) {  // 当前支持元素AOD
            LogUtils.debug(
                TAG,
                "onResume: isAodVisible = ${isAodVisible}"
                        + ", isScreenOffToOn = ${isScreenOffToOn}"
            )

            when {
                isAodVisible -> {
                    isPlayingAodAnim = true
                    LogUtils.debug(TAG, "onResume: playFrontSectionEnterAnim")
                    sendCommand("playFrontSectionEnterAnim")
                }
                isScreenOffToOn -> {
                    isPlayingAodAnim = true
                    LogUtils.debug(TAG, "onResume: playEnterAnim")
                    sendCommand("playEnterAnim")
                    ignoreScreenOnAnim = true
                }
                isMiniAppStateOn() -> {
                    LogUtils.debug(getLogTag(), "onResume: playCurrentStateAnimLastFrame")
                    sendCommand("playCurrentStateAnimLastFrame")
                }
                else -> {
                    LogUtils.debug(TAG, "onResume: play current state anim. isPlayingAodAnim = $isPlayingAodAnim")
                    // A resume while an AOD animation is marked as playing finishes it through
                    // clickResume rather than restarting the drawable.
                    if (isPlayingAodAnim) {
                        sendCommand("clickResume")
                    } else {
                        webpDrawable?.startRun(true)
                    }
                }
            }
        } else {
            when {
                isAodVisible -> forceDrawFirstFrame()
                isScreenOffToOn -> resumePlayEnterAnimOrCurrentAnim()
                isMiniAppStateOn() -> forceDrawFirstFrame()
                else -> {
                    LogUtils.debug(TAG, "onResume: play current state anim. isPlayingAodAnim = $isPlayingAodAnim")
                    if (isPlayingAodAnim) {
                        sendCommand("clickResume")
                    } else {
                        webpDrawable?.startRun(true)
                    }
                }
            }

        }
    }

    /**
     * 中心缩放
     * @param rect 缩放的图片
     * @param scale 缩放比例值，取值范围 [0, 1]
     * @return 经过缩放之后的矩形区域
     */
    internal fun scaleInCenter(rect: Rect, scale: Float): Rect {
        // Clamps the scale to [0, 1]; at 1 or above, the same rect object is returned, not a copy.
        val scaleValue = max(0f, min(scale, SCALE_MAX_VALUE))
        if (scaleValue == SCALE_MAX_VALUE) return rect

        // Example: a rect spanning 100 to 300 at scale 0.8 gives width 160 centered at 200, so
        // left is 120 and right is 280.
        val centerX = ((rect.left + rect.right) / 2f).toInt()
        val centerY = ((rect.top + rect.bottom) / 2f).toInt()
        // Adding 0.5 before truncation rounds to the nearest pixel.
        val width = (rect.width() * scaleValue + 0.5f).toInt()
        val height = (rect.height() * scaleValue + 0.5f).toInt()
        val result = Rect(rect)
        result.left = centerX - (width / 2f).toInt()
        result.right = centerX + (width / 2f).toInt()
        result.top = centerY - (height / 2f).toInt()
        result.bottom = centerY + (height / 2f).toInt()
        return result
    }

    private fun sendCommand(command: String): Boolean {
        LogUtils.debug(getLogTag(), "sendCommand: $command")
        // Returns false when there is no externalCommand, so callers treat a missing handler as an
        // unhandled command.
        return paramsBean.externalCommand?.execute(command) ?: false
    }

    private fun startDrawableAnimate(isScreenOffToOn: Boolean) {
        // The parameter shadows the base property of the same name and only selects which flag
        // startRun receives.
        webpDrawable?.let {
            it.setPlaySpeed(playSpeed)
            if (!it.isRunning()) {
                it.setVisible(true, true)
                if (isScreenOffToOn) {
                    it.startRun(false)
                } else {
                    it.startRun(true)
                }
            } else {
                LogUtils.error(TAG, "Can not start play webp because webpDrawable is running.")
            }
        } ?: LogUtils.error(TAG, "Can not start play webp because webpDrawable is null.")
        // The counters reset even when no drawable exists, so a later play counts from zero.
        currentPlayCount = 0
        isPlayComplete = false
    }

    /**
     * @param fadeScaleValue 取值范围：【0，1f】 0表示最小缩放，1f表示正常元素大小
     * @param fadeAlphaValue 取值范围：【0，255】 0表示完全透明，255表示完全不透明
     * @param wakeup 默认值为true，如果为true表示需要唤醒绘制线程，如果为false表示静默更新绘制值，不唤醒绘制线程。
     */
    private fun update(
        drawable: WebpDrawable,
        fadeAlphaValue: Int,
        fadeScaleValue: Float,
        wakeup: Boolean = true
    ) {
        // onDrawFrame reads these stored values, so with wakeup false they show on the next render
        // that is requested elsewhere.
        this.fadeScaleValue = fadeScaleValue
        this.fadeAlphaValue = fadeAlphaValue
        drawable.setAlpha(fadeAlphaValue)
        if (wakeup) {
            requestRender()
        }
    }

    private fun updateRect(drawable: WebpDrawable) {
        // sourceRect spans the full intrinsic size, and displayRect centers that same size on
        // emptyRect with no scaling beyond the fade.
        sourceRect.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight())
        val centerX = emptyRect.centerX()
        val centerY = emptyRect.centerY()
        displayRect.set(
            centerX - sourceRect.width() / 2,
            centerY - sourceRect.height() / 2,
            centerX + sourceRect.width() / 2,
            centerY + sourceRect.height() / 2
        )
        LogUtils.debug(
            TAG,
            "on resource load: ${sourceRect.width()} x ${sourceRect.height()}"
                + ", costTime: ${System.currentTimeMillis() - loadResStartTime}"
        )
    }

    // region Drawable.Callback

    override fun invalidateDrawable(who: Drawable) {
        // Renders on invalidations 1, 3, 5 and so on, halving the redraws the drawable drives.
        isOddInvalidation = !isOddInvalidation

        if (!isOddInvalidation) return
        requestRender()
    }

    /**
     * Left empty, so runnables the drawable schedules through this callback are not run.
     */
    override fun scheduleDrawable(who: Drawable, what: Runnable, `when`: Long) {
    }

    override fun unscheduleDrawable(who: Drawable, what: Runnable) {
    }

    // endregion

    // region BaseStickElement

    override fun onAodToBrightScreen() {
        super.onAodToBrightScreen()
        // With element AOD enabled, the back-section enter animation plays only while visible;
        // otherwise the drawable resumes.
        if (isElementAodEnable()) {  // aod支持动画
            if (visible) {
                isPlayingAodAnim = true
                LogUtils.debug(TAG, "onScreenOn: playBackSectionEnterAnim")
                sendCommand("playBackSectionEnterAnim")
            } else {
                LogUtils.debug(getLogTag(), "onAodToBrightScreen: ignore because non-visible")
            }
        } else {
            webpDrawable?.startRun(false)
        }
    }

    override fun onBrightScreenToAod() {
        super.onBrightScreenToAod()
        LogUtils.debug(TAG, "onBrightScreenToAod")
        if (isElementAodEnable()) {
            isPlayingAodAnim = true
            // Posted at the front of the main queue, so it runs before other pending messages.
            mainHandler.postAtFrontOfQueue {
                LogUtils.debug(TAG, "onBrightScreenToAod: playFrontSectionEnterAnim")
                sendCommand("playFrontSectionEnterAnim")
            }
        } else {
            webpDrawable?.stop()
        }
    }

    override fun onClick(event: MotionEvent) {
        super.onClick(event)
        if (isAodVisible) {
            LogUtils.debug(getLogTag(), "Ignore click event because Aod is showing.")
            return
        }
        if (!isEnterMiniLauncher) {  // 非MiniLauncher页面
            val img = displayRect
            // The hit test compares the event's raw coordinates with displayRect.
            if (img.contains(event.rawX.toInt(), event.rawY.toInt())) {
                LogUtils.debug(TAG, "click in pet rect")
                sendCommand("click")
            }
        } else {
            LogUtils.debug(getLogTag(), "Ignore click event because Mini-Launcher is showing.")
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        backgroundColor = Color.BLACK
        webpDrawable?.stop()
        // Clearing the target cancels a pending load, so webpTarget receives no drawable after
        // destroy.
        Glide.with(context).clear(webpTarget)
        webpDrawable = null
    }

    override fun onDrawFrame() {
        // Copied to a local so the null and validity checks apply to the same surface that is
        // drawn; with no surface, nothing is drawn.
        val surface = this.surface
        if (surface != null && !surface.isValid()) {
            LogUtils.error(TAG, "onDrawFrame: surface[${this.surface}] is not valid.")
            return
        }

        surface?.let {
            // The first matching reason wins, and the black frame replaces both the background and
            // the bitmap.
            val drawBlackFrame = when {
                isUpdatingStickRes -> {
                    LogUtils.error(TAG, "onDrawFrame: draw black frame because stick res is updating.")
                    true
                }
                isPlayingAodAnim && isLoadingRes -> {
                    LogUtils.error(TAG, "onDrawFrame: draw black frame because aod anim is loading.")
                    true
                }
                isSupportAodAnim() && !visible -> {
                    LogUtils.error(TAG, "onDrawFrame: draw black frame because aod anim is non-visible.")
                    true
                }
                isForceDrawBlackFrame -> {
                    LogUtils.error(TAG, "onDrawFrame: draw black frame because entering aod.")
                    true
                }
                else -> false
            }

            draw(surface) { canvas ->
                if (drawBlackFrame) {
                    canvas.drawColor(Color.BLACK)
                } else {
                    canvas.drawColor(backgroundColor)
                    if (visible) {
                        // The first-frame request is used once and cleared inside the draw.
                        val bitmap = if (isForceDrawFirstFrame) {
                            isForceDrawFirstFrame = false
                            webpDrawable?.getFirstFrame()
                        } else {
                            webpDrawable?.let { getCurrentFrame(it) }
                        }
                        if (bitmap != null) {
                            // fadeScaleValue shrinks the destination around its center while
                            // sourceRect stays whole.
                            canvas.drawBitmap(
                                bitmap,
                                sourceRect,
                                scaleInCenter(displayRect, fadeScaleValue),
                                bitmapPaint
                            )
                        } else {
                            LogUtils.error(TAG, "onDrawFrame: Bitmap is null.")
                        }
                    } else {
                        LogUtils.debug(TAG, "onDrawFrame: Cannot draw bitmap because it is not visible.")
                    }
                }
            }
        }
    }

    override fun onEmptyRectChanged() {
        super.onEmptyRectChanged()
        val centerX = emptyRect.centerX()
        val centerY = emptyRect.centerY()
        displayRect.set(
            centerX - sourceRect.width() / 2,
            centerY - sourceRect.height() / 2,
            centerX + sourceRect.width() / 2,
            centerY + sourceRect.height() / 2
        )

        // 未在播放时需要主动重新绘制
        if (webpDrawable?.isRunning() != true) {
            // A running drawable redraws through its own invalidations, so only a stopped one
            // needs a manual render here.
            requestRender()
        }
    }

    override fun onFrameReady() {
        // Each decoded frame is checked against the armed middle-frame stop.
        webpDrawable?.let { maybeStopAtFrame(it, stopFrameIndex) }
    }

    override fun onMiniLauncherStateChange(state: Int) {
        super.onMiniLauncherStateChange(state)
        /**
         * 当进入Mini-Launcher页面时将finishAtCurrentPlay置为true用于在当前动画播放结束后停止。
         * 在离开Home页面时重置finishAtCurrentPlay为false用于表示可以循环播放。
         */
        finishAtCurrentPlay = isEnterMiniLauncher
        // Leaving the Mini-Launcher restarts a stopped drawable.
        if (!isEnterMiniLauncher) {
            webpDrawable?.takeIf { !it.isRunning() }?.startRun(true)
        }
    }

    override fun onPause() {
        super.onPause()
        LogUtils.debug(TAG, "onPause: isAodVisible = ${isAodVisible}")
        isPlayingAodAnim = false
        // The pause day is kept so onResume can tell whether a new day has begun.
        pauseDate = UserWidgetTrack.today()
        cancelFadeAnim()
        webpDrawable?.stop()
        requestRender()
    }

    override fun onResume() {
        super.onResume()
        isResumed = true
        // Resets alpha and scale to full without rendering, so an unfinished fade cannot leave the
        // element faded.
        webpDrawable?.let { update(it, ALPHA_MAX_VALUE, SCALE_MAX_VALUE, wakeup = false) }
        if (isSystemAodEnable()) {
            resumePlaySystemAodAnim()
        } else {
            resumePlayEnterAnimOrCurrentAnim()
        }
    }

    override fun onSurfaceCreate(holder: SurfaceHolder) {
        super.onSurfaceCreate(holder)
        surface = holder.surface
        // Loading is forced only when the file exists; otherwise the missing resource is reported
        // and nothing loads.
        if (fileName.isNotEmpty() && FileUtils.fileExists(getVideoFilePath(fileName))) {
            loadSource(true)
        } else {
            StatisticsUtils.reportResourceNotFound(
                "stickwallpaper.WebpElement",
                getVideoFilePath(fileName),
                "dynamic_effect_not_found"
            )
        }
    }

    override fun onSurfaceDestroy() {
        super.onSurfaceDestroy()
        // onDrawFrame draws nothing while surface is null.
        surface = null
    }
    // endregion
}
