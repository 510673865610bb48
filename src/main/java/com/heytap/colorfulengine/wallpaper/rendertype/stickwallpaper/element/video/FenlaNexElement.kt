/*
 * Plays a video whose frames hold colour on the left and an alpha mask on the right, and draws it
 * over a solid background colour on the wallpaper surface. initVideoInfo reads the frame size,
 * then creates an ImageReader and a SurfaceVideoPlayer that decodes into the reader's surface.
 * onImageAvailable wraps each decoded frame as a hardware BitmapShader and requests a render.
 * onDrawFrame then composites that shader through a RuntimeShader into displayRect. The player
 * must be prepared before it starts: resetPlayer clears playerPrepared, and startPlayVideo
 * prepares it again. Variable listeners change the video, speed, repeat count and background while
 * it runs.
 */
package com.heytap.colorfulengine.wallpaper.rendertype.stickwallpaper.element.video

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.Paint
import android.graphics.Point
import android.graphics.Rect
import android.graphics.RuntimeShader
import android.graphics.Shader
import android.hardware.HardwareBuffer
import android.media.ImageReader
import android.media.MediaMetadataRetriever
import android.view.MotionEvent
import android.view.Surface
import android.view.SurfaceHolder
import app.common.FileUtils
import app.common.LogUtils
import app.common.StatisticsUtils
import app.common.SurfaceVideoPlayer
import com.heytap.colorfulengine.wallpaper.rendertype.stickwallpaper.ParamsBean
import com.heytap.colorfulengine.wallpaper.rendertype.stickwallpaper.element.BaseStickElement
import java.io.File
import java.io.FileInputStream

/**
 * Implements the reader listener to receive decoded frames and the completion listener to count
 * finished passes against repeatCount.
 */
class FenlaNexElement(context: Context, paramsBean: ParamsBean) : BaseStickElement(context, paramsBean),
    ImageReader.OnImageAvailableListener, SurfaceVideoPlayer.CompletionListener {

    private var videoPath = ""
    private var disPlaySurface: Surface? = null
    private var playSpeed: Float = 1.0f
    private var repeatCount: Int = 0
    private var backgroundColor = Color.BLACK
    private var displayRect = Rect()

    private var videoWidth = 0
    private var videoHeight = 0
    private var imageReader: ImageReader? = null
    private var bitmapShader: BitmapShader? = null
    private var videoSurface: Surface? = null

    private var surfaceSize: Point? = null
    private var player: SurfaceVideoPlayer? = null
    /**
     * True once a data source has been set since the last reset; startPlayVideo reads it to decide
     * whether to prepare again.
     */
    private var playerPrepared: Boolean = false
    /**
     * Set to zero on every start and incremented in onCompletion, so it counts passes of the
     * current run only.
     */
    private var currentPlayCount: Int = 0

    private val fenlaNexShader = RuntimeShader(ALPHA_VIDEO_SHADER)
    private val fenlaNexPaint = Paint().apply {
        shader = fenlaNexShader
    }

    init {
        videoPath = paramsBean.variableManager?.getValue("finalVideo") ?: ""
        playSpeed = paramsBean.variableManager?.getValue("speed")?.toFloat() ?: 1.0f
        // Parsed through Float so values such as "2.0" are accepted; a missing variable gives 1
        // pass.
        repeatCount = paramsBean.variableManager?.getValue("repeatCount")?.toFloat()?.toInt() ?: 1

        val videoFilePath = getVideoFilePath(videoPath)
        LogUtils.debug(TAG, "create alpha video from: $videoFilePath")
        // When the file is missing, imageReader stays null, so a later "finalVideo" change builds
        // the reader and player from scratch.
        if (videoPath.isNotEmpty() && FileUtils.fileExists(videoFilePath)) {
            initVideoInfo()
        } else {
            StatisticsUtils.reportResourceNotFound(
                "stickwallpaper.$TAG",
                videoFilePath,
                "video_not_found"
            )
        }

        paramsBean.variableManager?.addListener("finalVideo") { _, newValue ->
            LogUtils.debug(TAG, "video src changed to $newValue")
            videoPath = newValue
            // A null reader means initVideoInfo has not yet succeeded; otherwise the existing
            // reader and player are reused and only the data source is swapped.
            if (imageReader == null) {
                try {
                    initVideoInfo()
                    startPlayVideo()
                } catch (e: Exception) {
                    LogUtils.debug(TAG, "video load failed: ${e.message}")
                }
            } else {
                playNextVideo()
            }
        }

        paramsBean.variableManager?.addListener("speed") { _, newValue ->
            LogUtils.debug(TAG, "video speed changed to $newValue")
            playSpeed = newValue.toFloat()
            player?.setPlaybackSpeed(playSpeed)
        }

        paramsBean.variableManager?.addListener("repeatCount") { _, newValue ->
            LogUtils.debug(TAG, "video repeatCount changed to $newValue")
            repeatCount = newValue.toFloat().toInt()
        }

        paramsBean.variableManager?.getValue("background")?.let {
            LogUtils.debug(TAG, "init bg color: $it")
            backgroundColor = Color.parseColor(it)
        }

        paramsBean.variableManager?.addListener("background") { _, newValue ->
            LogUtils.debug(TAG, "background change to $newValue")
            backgroundColor = Color.parseColor(newValue)
        }
    }

    private fun initVideoInfo() {
        var fileInputStream: FileInputStream? = null
        try {
            // The stream exists only to pass a file descriptor to the retriever; the outer finally
            // closes it after the metadata is read.
            fileInputStream = FileInputStream(File(getVideoFilePath(videoPath)))
            val fd = fileInputStream.fd

            val retriever = MediaMetadataRetriever()
            try {
                retriever.setDataSource(fd)
                // Missing metadata leaves the dimension at 0.
                videoWidth = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
                    ?.toInt() ?: 0
                videoHeight = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
                    ?.toInt() ?: 0
            } finally {
                retriever.release()
            }

            LogUtils.debug(TAG, "get video size: $videoWidth x $videoHeight  empty: ${emptyRect.width()} x ${emptyRect.height()}")
            // Half the width is the visible colour area: a 1080x960 frame gives videoSize 540x960.
            fenlaNexShader.setFloatUniform(
                "videoSize",
                videoWidth.div(2.0f),
                videoHeight.toFloat()
            )

            // PRIVATE format with GPU-sampled usage lets each buffer be wrapped as a hardware
            // Bitmap; at most 3 images can be held at once.
            imageReader = ImageReader.newInstance(
                videoWidth,
                videoHeight,
                ImageFormat.PRIVATE,
                3,
                HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE
            ).also {
                it.setOnImageAvailableListener(this, null)
                videoSurface = it.surface
            }

            player = SurfaceVideoPlayer().apply {
                setCompletionListener(this@FenlaNexElement)
                setDataSourcePath(getVideoFilePath(videoPath))
                onSurfaceCreated(videoSurface)
                onSurfaceAvailable()
                // Looping is off so onCompletion fires after each pass and can count repeats.
                setLooping(false)
                playerPrepared = true
            }

            // Sets displayRect and the shader uniforms now, so the first frame can be placed
            // before any empty-rect change.
            reCalculateVideoPosition(emptyRect.centerX(), emptyRect.centerY())

        } catch (e: Exception) {
            // The failure is reported and rethrown: from init it propagates out of the
            // constructor, while the "finalVideo" listener catches it.
            StatisticsUtils.reportResourceLoadFailed(TAG, "video", getVideoFilePath(videoPath), e.message)
            throw e
        } finally {
            fileInputStream?.close()
        }
    }

    private fun playNextVideo() {
        // The reset clears the old source before preparePlayer sets the new path on the same
        // player.
        resetPlayer()
        preparePlayer()
        startPlayVideo()
    }

    private fun preparePlayer() {
        player?.let {
            it.setDataSourcePath(getVideoFilePath(videoPath))
            it.onSurfaceAvailable()
            playerPrepared = true
        }
    }

    private fun reCalculateVideoPosition(centerX: Int, centerY: Int) {
        // The width is capped at the colour half, and the height keeps that half's aspect ratio.
        // With a 1080x1920 frame and an empty rect 300 wide: displayWidth 300 and displayHeight
        // 1920/540*300 = 1066. Integer halving can make the rect one pixel narrower than computed.
        val displayWidth = emptyRect.width().coerceAtMost(videoWidth.div(2))
        val displayHeight = (videoHeight.div(videoWidth.div(2.0f)) * displayWidth).toInt()
        displayRect.set(
            centerX - displayWidth.div(2), centerY - displayHeight.div(2),
            centerX + displayWidth.div(2), centerY + displayHeight.div(2)
        )
        fenlaNexShader.setFloatUniform("videoOffset", displayRect.left.toFloat(), displayRect.top.toFloat())
        // Moves each sample by half the frame width, from the colour half into the matching point
        // of the alpha half.
        fenlaNexShader.setFloatUniform("alphaOffset", videoWidth / 2.0f)
        fenlaNexShader.setFloatUniform("displaySize", displayRect.width().toFloat(), displayRect.height().toFloat())
    }

    private fun resetPlayer() {
        player?.reset()
        playerPrepared = false
    }

    private fun startPlayVideo() {
        player?.let {
            // After a pause or the final completion the player has been reset, so it must be
            // prepared again before start.
            if (!playerPrepared) {
                preparePlayer()
            }
            currentPlayCount = 0
            it.start()
        }
    }

    override fun onClick(event: MotionEvent) {
        super.onClick(event)
        // Hit-tests the event's raw screen coordinates against displayRect.
        if (displayRect.contains(event.rawX.toInt(), event.rawY.toInt())) {
            LogUtils.debug(TAG, "click in video rect")
            paramsBean.externalCommand?.execute("click")
        }
    }

    override fun onCompletion() {
        // The count is incremented before the check. With repeatCount 2, the first completion
        // gives 1 < 2 and restarts; the second gives 2 and ends the run.
        LogUtils.debug(TAG, "on playback complete ${++currentPlayCount}/$repeatCount")
        if (repeatCount > currentPlayCount) {
            player?.start()
        } else {
            // Resetting lets the next startPlayVideo prepare from scratch; "clickResume" is then
            // sent as an external command.
            resetPlayer()
            paramsBean.externalCommand?.execute("clickResume")
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        player?.release()
        imageReader?.close()
    }

    override fun onDrawFrame() {
        // Nothing is drawn until a first frame arrives and the display surface is valid.
        val shader = bitmapShader ?: return
        val surface = disPlaySurface?.takeIf { it.isValid } ?: return
        // Bound on every draw because onImageAvailable replaces bitmapShader with each frame.
        fenlaNexShader.setInputShader("image", shader)
        // A hardware canvas is needed to draw hardware-backed bitmaps and the RuntimeShader.
        val canvas = surface.lockHardwareCanvas()
        // The background fills the whole surface; the video then blends over it using the mask
        // alpha.
        canvas.drawColor(backgroundColor)
        canvas.drawRect(displayRect, fenlaNexPaint)
        surface.unlockCanvasAndPost(canvas)
    }

    override fun onEmptyRectChanged() {
        super.onEmptyRectChanged()
        reCalculateVideoPosition(emptyRect.centerX(), emptyRect.centerY())
        // While playing, the next frame triggers a render anyway; when stopped, the moved rect has
        // to be drawn explicitly.
        if (player?.isPlaying() != true) {
            requestRender()
        }
    }

    override fun onImageAvailable(reader: ImageReader?) {
        // acquireLatestImage drops older queued frames, so a slow render skips frames instead of
        // lagging.
        val image = reader?.acquireLatestImage() ?: return
        image.hardwareBuffer?.let {
            Bitmap.wrapHardwareBuffer(it, null)?.let {bitmap->
                bitmapShader = BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
                requestRender()
            }
            // The buffer and the image are closed after wrapping so the reader, limited to 3
            // images, can keep delivering frames.
            it.close()
        }
        image.close()
    }

    override fun onPause() {
        super.onPause()
        // Resetting on pause makes onResume prepare again and restart the repeat count from zero.
        resetPlayer()
    }

    override fun onResume() {
        super.onResume()
        startPlayVideo()
    }

    override fun onSurfaceChange(holder: SurfaceHolder, width: Int, height: Int) {
        super.onSurfaceChange(holder, width, height)
        surfaceSize = Point(width, height)
        // Each surface change restarts playback from the start.
        startPlayVideo()
    }

    override fun onSurfaceCreate(holder: SurfaceHolder) {
        super.onSurfaceCreate(holder)
        // The target that onDrawFrame locks and posts to.
        disPlaySurface = holder.surface
    }

    override fun onSurfaceDestroy() {
        super.onSurfaceDestroy()
        // Clearing it makes onDrawFrame return early until a new surface is created.
        disPlaySurface = null
        surfaceSize = null
    }

    /**
     * The shader maps each pixel of displayRect into colour-half coordinates. For example, with
     * displaySize 300x1066, videoSize 540x960 and a pixel at 150,533 from videoOffset, it samples
     * about 270,480 for colour and 810,480 for alpha.
     */
    companion object {
        private const val TAG = "FenlaNexElement"

        // Each frame holds the colour in its left half and the alpha mask (red channel) in its right half.
        private const val ALPHA_VIDEO_SHADER = """
            uniform shader image;
            uniform float2 videoOffset;
            uniform float2 videoSize;
            uniform float2 displaySize;
            uniform float alphaOffset;
            float4 main(float2 fragCoord) {
                //videoCoord map to x:(0, videoSize.x), y:(0, videoSize.y)
                float2 videoCoord = (fragCoord - videoOffset) / displaySize * videoSize;
                
                float2 alphaCoord = videoCoord + float2(alphaOffset, 0.0);
                float3 videoColor = image.eval(videoCoord).rgb;
                float videoAlpha = image.eval(alphaCoord).r;
                return float4(videoColor, videoAlpha);
            }
        """
    }
}
