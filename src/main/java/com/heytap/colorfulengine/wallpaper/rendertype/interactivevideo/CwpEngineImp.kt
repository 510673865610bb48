/*
 * Plays an interactive video wallpaper whose playback follows lock, unlock, screen and surface
 * events. On init the first element whose video file exists gets a saved task that builds a player
 * and one of three controllers: tablet when an orientation split is set, music-aware on API 26 or
 * newer when the video is flagged as music, otherwise default. Keyguard and power-display codes
 * from a bound remote service are looked up among the params bean's methods and animations, and
 * then reach the lock, unlock, sleep and screen hooks, which the controller turns into seek, play
 * and pause requests. Surface callbacks build a GL view, and once its video texture is ready the
 * controller is attached on the media handler. Player work runs in order on that handler. The
 * flags mIsLocked, mIsScreenOn and mIsFromRestart are shared by the engine and the default
 * controller.
 */
package com.heytap.colorfulengine.wallpaper.rendertype.interactivevideo

import android.annotation.SuppressLint
import android.app.KeyguardManager
import android.content.Context
import android.content.res.Configuration
import android.graphics.SurfaceTexture
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.AudioPlaybackConfiguration
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.RemoteException
import android.provider.Settings
import android.service.wallpaper.WallpaperService
import android.text.TextUtils
import android.view.Surface
import android.view.SurfaceHolder
import com.heytap.colorfulengine.ColorfulException
import com.heytap.colorfulengine.wallpaper.CwpEngineSignalAdapter
import com.heytap.colorfulengine.wallpaper.CwpManager
import com.heytap.colorfulengine.wallpaper.ColorfulEngine
import com.heytap.colorfulengine.wallpaper.EngineParams
import com.heytap.colorfulengine.wallpaper.rendertype.video.VideoGLSurfaceView
import com.heytap.colorfulengine.wallpaper.rendertype.video.VideoRenderer
import com.oplus.tblplayer.IMediaPlayer
import com.valberen.wallpaperserver.ITaskCallBack
import app.common.LogUtils
import app.common.StatisticsUtils
import app.common.SurfaceVideoPlayerAider
import app.common.SysApiCompat
import video3.PlayLimiter
import java.io.File
import java.lang.reflect.Field
import java.lang.reflect.Method

/**
 * Also the frame-available listener of the video surface texture, so each decoded frame asks the
 * GL view for a render.
 */
class CwpEngineImp(bean: EngineParams) : CwpEngineSignalAdapter(), SurfaceTexture.OnFrameAvailableListener {

    /**
     * Set once from the constructor argument; its elements, methods and animations drive both
     * setup and signal handling.
     */
    @SuppressLint("LongLogTag")
    private val mParamsBean: ParamsBean
    /**
     * Set in init and cleared in onDestroy; createVideoView and getIfIsLocked dereference it, so
     * they need to run between those two calls.
     */
    private var mContext: Context? = null
    /**
     * The job handler from init. Controllers post all player work here, and it is set to null in
     * onDestroy, after which their posts are dropped.
     */
    private var mMediaHandler: Handler? = null
    /**
     * Built on the media handler by mCreateController, replaced when a tablet player is recreated,
     * and nulled when the surface or the engine is destroyed. Callers check for null because
     * signals can arrive while no controller exists.
     */
    private var mVideoController: IVideoController? = null
    /**
     * Kept so that onSurfaceTexturePrepare can run the same construction again after the
     * controller was dropped.
     */
    private var mCreateController: Runnable? = null
    /**
     * Engine-side lock state. onLock and binder death set it and the unlock hooks clear it; the
     * default controller both reads it and clears it.
     */
    private var mIsLocked = false
    /**
     * Starts true; onGoingSleep clears it and onScreenOnFromAnim sets it again.
     */
    private var mIsScreenOn = true
    /**
     * Set by the default controller when its surface is prepared while the keyguard is locked; the
     * next dynamic screen-on then skips its replay. Screen-on and going to sleep clear it.
     */
    private var mIsFromRestart = false
    /**
     * Copied into music and tablet controllers when they are built, so a controller created after
     * onResume starts out resumed.
     */
    private var engineResumed = false

    init {
        // Any other EngineParams subtype is rejected here, so the later casts of elements and the
        // method lookups can assume the ParamsBean layout.
        if (bean !is ParamsBean) {
            throw ColorfulException("bean is not the ParamsBean we wanted")
        }
        mParamsBean = bean
    }

    /**
     * Only one element gets a controller. Missing files are reported and skipped, and the loop
     * stops after posting the first creation task. If no file exists, mCreateController stays null
     * and every later controller call only logs or does nothing.
     */
    override fun init(engine: WallpaperService.Engine, context: Context, jobHandler: Handler) {
        LogUtils.debug(TAG, "init. jobHandler = %s".format(jobHandler))
        mContext = context
        initSignalAdapter()
        bindRemoteService(mContext)
        mMediaHandler = jobHandler
        for ((_, value) in mParamsBean.mElements) {
            // Each value is cast to InteractiveVideo, so any other element type in the map throws
            // here.
            val video = value as ParamsBean.InteractiveVideo
            val videoFile = File(video.mPath)
            LogUtils.debug(TAG, "video,path = ${video.mPath}")
            LogUtils.debug(TAG, "file.exists() = ${videoFile.exists()}" + " orientationDiv:" + video.orientationDiv);
            if (!videoFile.exists()) {
                StatisticsUtils.reportResourceNotFound(RENDER_TYPE, video.mPath, "video_not_found")
                continue
            }

            LogUtils.debug(TAG, "init. file.exists()=${videoFile.exists()} ${videoFile.length()}")
            // The controller is created on the media handler, so callbacks arriving before this
            // runs find it null. The same task builds a fresh one for a surface created after the
            // previous surface was destroyed.
            mCreateController = Runnable {
                // Each run builds a new player, so the task can run again after a surface loss
                // without reusing a released player.
                val player = InteractiveVideoPlayer(context, video, engine)
                // Example: orientationDiv "3000,5000" selects the tablet controller whatever
                // mIsMusic is. A null or empty split with mIsMusic true selects the music
                // controller on API 26 or newer, the level that added the audio playback callback
                // it registers.
                mVideoController = if (video.orientationDiv.isNullOrEmpty()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && video.mIsMusic) {
                        MusicVideoController(player)
                    } else {
                        DefaultVideoController(player)
                    }
                } else {
                    TabletVideoController(player)
                }
            }
            // Posted rather than run here, so the player is constructed on the media handler's
            // thread, the same one that runs later player work.
            mMediaHandler?.post(mCreateController!!)
            break
        }
    }

    /**
     * Replaces the base adapter's death recipient and keyguard callback with ones that route
     * events into this engine.
     */
    override fun initSignalAdapter() {
        super.initSignalAdapter()
        mDeathRecipient = object : IBinder.DeathRecipient {
            // When the remote service dies, the recipient is unlinked and the service bound again.
            // The device is then treated as locked and the controller is asked to reset and play.
            override fun binderDied() {
                LogUtils.debug(TAG, "binder died")
                mDyWallpaperProxy?.asBinder()?.unlinkToDeath(this, 0)
                mDyWallpaperProxy = null
                bindRemoteService(mContext)
                mIsLocked = true
                if (mVideoController != null) {
                    mVideoController!!.resetAndPlay()
                } else {
                    LogUtils.error(TAG, "binderDied resetAndPlay mVideoController is null!")
                }
            }
        }
        mKeyguardSignalCallBack = object : ITaskCallBack.Stub() {
            // Each event code selects a method key and passes the same code on as the interactive
            // action; unknown codes are ignored. For example, event 3 looks up method "601" with
            // action 3.
            override fun onKeyguardEvent(event: Int) {
                when (event) {
                    1 -> animator(KEYGUARD_EVENT, "603", 1)
                    2 -> animator(KEYGUARD_EVENT, "603", 2)
                    3 -> animator(KEYGUARD_EVENT, "601", 3)
                }
            }

            // Codes 1 and 4 share method key "601" but pass different actions, so the action, not
            // the key, decides which hook animatorByAnimations calls.
            override fun onPowerDisplayEvent(event: Int) {
                when (event) {
                    1 -> animator(POWER_DISPLAY_EVENT, "601", 1)
                    2 -> animator(POWER_DISPLAY_EVENT, "600", 2)
                    3 -> animator(POWER_DISPLAY_EVENT, "602", 3)
                    4 -> animator(POWER_DISPLAY_EVENT, "601", 4)
                }
            }
        }
    }

    /**
     * Runs the method only when its type equals the animations tag. A missing key is thrown as
     * ColorfulException and caught at the end, so an unknown signal only logs.
     */
    private fun animator(eventType: Int, methodKey: String, interactiveAction: Int) {
        val method = mParamsBean.mMethods[methodKey]
        LogUtils.debug(TAG, "animator. method=${methodKey}, interactiveAction=$interactiveAction, method=$method")
        try {
            if (method == null) {
                throw ColorfulException("animator. Method is null. methodKey=$methodKey")
            }
            if (TextUtils.equals(TYPE_TAG_ANIMATIONS, method.mType)) {
                animatorByAnimations(method, eventType, interactiveAction)
            }
        } catch (e: ColorfulException) {
            LogUtils.error(TAG, "animator error : ${e.message}")
        }
    }

    @SuppressLint("LongLogTag")
    private fun animatorByAnimations(method: ParamsBean.Method, eventType: Int, interactiveAction: Int) {
        val anim = mParamsBean.mAnimations[method.mAnimId]
        if (anim == null) {
            LogUtils.error(TAG, "animatorByAnimations. anim is null")
            return
        }
        val rePlay = TextUtils.equals(ParamsBean.Action.rePlay.toString(), anim.mAction)
        val goonPlay = TextUtils.equals(ParamsBean.Action.goonPlay.toString(), anim.mAction)
        LogUtils.debug(TAG, "animatorByAnimations rePlay=$rePlay goonPlay=$goonPlay, eventType=$eventType," +
                " interactiveAction=$interactiveAction")
        if (goonPlay) {
            when (eventType) {
                POWER_DISPLAY_EVENT -> {
                    when (interactiveAction) {
                        ScreenAndKeyGuardConstants.ON_GOING_SLEEP -> onGoingSleep()
                        ScreenAndKeyGuardConstants.ON_WAKING_UP -> onWakingUp()
                        ScreenAndKeyGuardConstants.ON_SCREEN_ON -> onScreenOnFromAnim()
                        ScreenAndKeyGuardConstants.ON_SCREEN_OFF -> onScreenOffFromAnim()
                    }
                }
                KEYGUARD_EVENT -> {
                    when (interactiveAction) {
                        ScreenAndKeyGuardConstants.ON_NORMAL_UNLOCK -> onNormalUnLock()
                        ScreenAndKeyGuardConstants.ON_RAPID_UNLOCK -> onRapidUnLock()
                        ScreenAndKeyGuardConstants.ON_LOCK -> onLock()
                    }
                }
            }
        }
        if (rePlay) {
            LogUtils.error(TAG, "interactiveVideo not support replay!!")
        }
    }

    /**
     * Only the first lock after an unlock acts. If the screen is already off, the controller's
     * reset pauses the player and rewinds it to zero; the locked flag is set either way.
     */
    override fun onLock() {
        super.onLock()
        LogUtils.debug(TAG, "onLock mIsLocked=$mIsLocked, mIsScreenOn=$mIsScreenOn")
        if (!mIsLocked) {
            if (!mIsScreenOn) {
                resetTBLPlayer()
            }
            mIsLocked = true
        }
    }

    /**
     * Music and tablet controllers pause here; the default controller keeps the interface's empty
     * onScreenOff.
     */
    private fun onScreenOffFromAnim() {
        LogUtils.debug(TAG, "onScreenOffFromAnim mIsLocked=$mIsLocked, mIsScreenOn=$mIsScreenOn")
        mVideoController?.onScreenOff()
    }

    /**
     * The keyguard setting is read and the controller notified before the flags are updated, so
     * the default controller still sees mIsFromRestart as it was before this screen-on.
     */
    private fun onScreenOnFromAnim() {
        val isDynamic = getIfIsDynamic()
        LogUtils.debug(
            TAG,
            "onScreenOnFromAnim: getIfIsDynamic() = $isDynamic " +
                    "mIsScreenOn = $mIsScreenOn mIsLocked = $mIsLocked"
        )
        mVideoController?.onScreenOn(isDynamic)
        mIsScreenOn = true
        mIsFromRestart = false
    }

    /**
     * The controller runs before mIsLocked is cleared, because the default controller plays only
     * while it still sees the locked state.
     */
    override fun onNormalUnLock() {
        super.onNormalUnLock()
        if (mVideoController != null) {
            mVideoController!!.onNormalUnLock()
        } else {
            LogUtils.error(TAG, "onNormalUnLock mVideoController is null!")
        }
        mIsLocked = false
    }

    /**
     * Same order as normal unlock: the controller reads the lock flag first and the engine clears
     * it afterwards.
     */
    override fun onRapidUnLock() {
        super.onRapidUnLock()
        if (mVideoController != null) {
            mVideoController!!.onRapidUnLock()
        } else {
            LogUtils.error(TAG, "onRapidUnLock mVideoController is null!")
        }
        mIsLocked = false
    }

    /**
     * engineResumed records the state for controllers built later; the current controller stops
     * its own playback before the base class handles the pause.
     */
    override fun onPause() {
        LogUtils.debug(TAG, "onPause")
        engineResumed = false
        if (mVideoController != null) {
            mVideoController!!.onPause()
        } else {
            LogUtils.error(TAG, "onPause mVideoController is null!")
        }
        super.onPause()
    }

    /**
     * Mirrors onPause: the flag is set for future controllers, then the current one restarts
     * playback by its own rules.
     */
    override fun onResume() {
        LogUtils.debug(TAG, "onResume")
        engineResumed = true
        if (mVideoController != null) {
            mVideoController!!.onResume()
        } else {
            LogUtils.error(TAG, "onResume mVideoController is null!")
        }
        super.onResume()
    }

    @SuppressLint("LongLogTag")
    override fun onDestroy(engine: WallpaperService.Engine?, reason: ColorfulEngine.DestroyReason?) {
        LogUtils.debug(TAG, " > InteractiveVideoService onDestroy")
        try {
            mDeathRecipient?.let { mDyWallpaperProxy?.asBinder()?.unlinkToDeath(it, 0) }
        } catch (e: NoSuchElementException) {
            LogUtils.error(TAG, "onDestroy unlink death recipient error")
        }
        try {
            mDyWallpaperProxy?.unregister(mKeyguardSignalCallBack)
        } catch (e: RemoteException) {
            LogUtils.error(TAG, "onDestroy unregister callback error")
        }

        // Skipped when no service connection was created.
        mConnection?.let { mContext?.unbindService(it) }

        LogUtils.debug(TAG, "onDestroy")
        if (mMediaHandler != null) {
            mMediaHandler?.post {
                mVideoController?.onDestroy()
                mVideoController = null
                surfaceView?.destroy()
                reason?.onComplete()
            }
        } else {
            surfaceView?.destroy()
            reason?.onComplete()
        }
        mMediaHandler = null

        mDyWallpaperProxy = null
        mKeyguardSignalCallBack = null
        mConnection = null
        mDeathRecipient = null
        mContext = null
    }

    /**
     * The holder the current view was built for. onSurfaceDestroyed tears down the view's surface
     * only when the destroyed holder is this one.
     */
    private var mSurfaceHolder: SurfaceHolder? = null

    /**
     * Replaced on every surface creation; read by size updates, frame callbacks, controller
     * attachment and tablet recreation.
     */
    private var surfaceView: VideoGLSurfaceView? = null

    /**
     * Needs mContext from init. Each call builds a new view and hands it the holder before
     * forwarding surfaceCreated to it.
     */
    private fun createVideoView(holder: SurfaceHolder) {
        mSurfaceHolder = holder
        surfaceView = VideoGLSurfaceView(mContext!!, null)
        surfaceView!!.setHolder(holder)
        surfaceView?.surfaceCreated(holder)
    }

    /**
     * Registered on the video texture in onSurfaceTexturePrepare, so every new decoded frame
     * triggers one render request.
     */
    override fun onFrameAvailable(surfaceTexture: SurfaceTexture?) {
        surfaceView?.requestRender()
    }

    @SuppressLint("LongLogTag")
    override fun onSurfaceCreated(holder: SurfaceHolder) {
        LogUtils.debug(TAG, "onSurfaceCreated")
        createVideoView(holder)
        surfaceView!!.setStateCallback(object : VideoRenderer.StateCallback {
            override fun onSurfaceTexturePrepare() {
                videoRePlayCheck.reset()

                mMediaHandler?.post {
                    this@CwpEngineImp.surfaceView!!.getVideoSurfaceTexture()!!.setOnFrameAvailableListener(this@CwpEngineImp)
                    if (mVideoController == null) {
                        mCreateController?.run()
                    }
                    if (mVideoController != null) {
                        mVideoController!!.onCreate(this@CwpEngineImp.surfaceView!!)
                    } else {
                        LogUtils.error(TAG, "onSurfaceCreate mPlayerController == null");
                    }
                }
            }
        })
    }

    /**
     * The view resizes first, then the controller restarts playback for the new size. If creation
     * has not run yet the controller is null and only the view is updated.
     */
    override fun onSurfaceChanged(
        holder: SurfaceHolder,
        format: Int,
        width: Int,
        height: Int
    ) {
        super.onSurfaceChanged(holder, format, width, height)
        LogUtils.debug(TAG, "onSurfaceChanged")
        surfaceView?.surfaceChanged(holder, format, width, height)
        mVideoController?.onSurfaceChanged()
    }

    /**
     * Release is posted so it runs after earlier player work. The holder check keeps a late
     * destroy of an old holder from tearing down the surface of a view made for a newer one.
     * Because the controller is nulled, the next texture prepare rebuilds it.
     */
    override fun onSurfaceDestroyed(holder: SurfaceHolder) {
        super.onSurfaceDestroyed(holder)
        LogUtils.debug(TAG, "onSurfaceDestroyed")

        mMediaHandler?.post {
            if (mVideoController != null) {
                mVideoController!!.onDestroy()
            }
            mVideoController = null
            if (holder == mSurfaceHolder) {
                surfaceView?.surfaceDestroyed(holder)
            }
            mSurfaceHolder = null
        }
    }

    /**
     * The controller's reset pauses the player and rewinds it to zero; it comes from the base
     * class, which no controller here overrides.
     */
    private fun resetTBLPlayer() {
        if (mVideoController != null) {
            mVideoController!!.reset()
        } else {
            LogUtils.error(TAG, "resetTBLPlayer. mPlayerController shouldn't be null.")
        }
    }

    /**
     * Only seeks: unlike reset it leaves the play or pause state as it is.
     */
    private fun resetTBLPlayerToFrame(position: Long) {
        if (mVideoController != null) {
            mVideoController!!.resetTBLPlayerToFrame(position)
        } else {
            LogUtils.error(TAG, "resetTBLPlayerToFrame. mPlayerController shouldn't be null.")
        }
    }

    /**
     * Returns true only when the secure setting is_current_keyguard_static equals 1. A missing
     * setting is logged, reported and treated as false.
     */
    @SuppressLint("NewApi")
    private fun getIfIsDynamic(): Boolean {
        try {
            val isCurrentKeyguardStatic =
                Settings.Secure.getInt(mContext?.contentResolver, "is_current_keyguard_static")
            if (isCurrentKeyguardStatic == 1) {
                return true
            }
        } catch (e: Settings.SettingNotFoundException) {
            LogUtils.error(TAG, "getIfIsDynamic SettingNotFound :$e")
            StatisticsUtils.reportData("settings_data_error", "getIfIsDynamic SettingNotFound :${e.message}")
        }
        return false
    }

    /**
     * Precondition: mContext is set, otherwise the non-null cast of the service throws. Returns
     * whether the keyguard is locked right now.
     */
    private fun getIfIsLocked(): Boolean {
        val keyguardManager = mContext?.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        return keyguardManager.isKeyguardLocked
    }

    /**
     * Wraps the shared player helper for one video. It sets the file path, logs and reports errors
     * and calls setEnabled(true) on the CwpManager instance, sends the finish-drawing command to
     * the engine on info code 3, and keeps the view's video size in step with the stream.
     */
    inner class InteractiveVideoPlayer(val context: Context, val video: ParamsBean.InteractiveVideo, val engine: WallpaperService.Engine) :
        SurfaceVideoPlayerAider(context, RENDER_TYPE) {
        /**
         * Zero until the player reports a size; updateVideoSize returns early while either one is
         * zero or below.
         */
        private var videoWidth = 0
        private var videoHeight = 0

        init {
            setDataSourcePath(video.mPath)
            setErrorListener(object : SurfaceVideoPlayerAider.OnPlayerErrorListener {
                override fun onError(info: String?) {
                    LogUtils.error(TAG, info ?: "TBL PlayerError")
                    val agent = CwpManager.getInstance()
                    agent.setEnabled(true)
                    StatisticsUtils.reportResourceLoadFailed(TAG, "video", video.mPath, info)
                }
            })
            setInfoListener(object : SurfaceVideoPlayerAider.OnPlayerInfoListener {
                override fun onInfo(mp: IMediaPlayer?, what: Int, extra: Array<out Any?>?): Boolean {
                    LogUtils.debug(TAG, "onInfo: what = ${what} , extra = ${extra}")
                    // rendering of the first frame has started
                    if (what == 3) {
                        engine.onCommand(ACTION_FINISH_DRAWING, 0, 0, 0, null, false)
                    }
                    return true
                }
            })
            setVideoSizeListener(object : SurfaceVideoPlayerAider.OnVideoSizeChangeListener {
                override fun onVideoSizeChange(mp: IMediaPlayer?, w: Int, h: Int) {
                    videoWidth = w
                    videoHeight = h
                    updateVideoSize()
                }
            })
        }

        /**
         * In landscape the dimensions are passed swapped: a 1080x1920 report sets the view size to
         * 1920x1080. With no view yet it returns early.
         */
        fun updateVideoSize() {
            if (videoHeight <= 0 || videoWidth <= 0) {
                return
            }
            val view = surfaceView ?: return
            if (this@CwpEngineImp.isLandscape(context)) {
                view.setVideoSize(videoHeight, videoWidth)
            } else {
                view.setVideoSize(videoWidth, videoHeight)
            }
        }
    }

    /**
     * All player calls go through mMediaHandler, so they run in posting order on that thread, and
     * do nothing once it is null, except the release in onDestroy, which then runs directly.
     */
    abstract inner class BaseVideoController(val player: InteractiveVideoPlayer) : IVideoController {
        fun pauseAsync() {
            mMediaHandler?.post {
                player.pause()
            }
        }

        fun seekAsync(position: Long) {
            mMediaHandler?.post {
                player.seekTo(position)
            }
        }

        fun playRangeAsync(start: Long, end: Long) {
            mMediaHandler?.post {
                player.seekToWithEnd(start, end)
            }
        }

        fun playAsync() {
            mMediaHandler?.post {
                player.resume()
            }
        }

        /**
         * Wraps the view's video texture in a Surface and attaches it to the player. The callback
         * then runs the controller's own start logic and requests a render so the first frame is
         * shown.
         */
        override fun onCreate(surfaceView: VideoGLSurfaceView) {
            player.attachSurface(
                Surface(surfaceView.getVideoSurfaceTexture()),
                false,
            ) { _ ->
                onSurfacePrepare()
                surfaceView.requestRender()
            }
        }

        override fun onDestroy() {
            mMediaHandler?.post {
                player.onDestroy()
            } ?: player.onDestroy()
        }

        /**
         * Pause and rewind share one posted block, so no other queued player request can run
         * between them.
         */
        override fun reset() {
            mMediaHandler?.post {
                player.pause()
                player.seekTo(0)
            }
        }

        override fun resetTBLPlayerToFrame(position: Long) {
            mMediaHandler?.post {
                player.seekTo(position)
            }
        }
    }

    /**
     * Lifecycle and keyguard hooks have empty defaults, so a controller overrides only what it
     * reacts to; the surface, reset and prepare hooks must be implemented.
     */
    interface IVideoController {
        fun onCreate(surfaceView: VideoGLSurfaceView)
        fun onDestroy() {}
        fun onPause() {}
        fun onResume() {}
        fun onScreenOn(getIfIsDynamic: Boolean) {}
        fun onScreenOff() {}
        fun onNormalUnLock() {}
        fun onRapidUnLock() {}
        fun onSurfaceChanged()
        fun reset()
        fun resetAndPlay()
        fun resetTBLPlayerToFrame(position: Long)
        fun onSurfacePrepare()
    }

    /**
     * Splits playback at endOfLockMs. A locked dynamic screen-on plays from 0 and pauses at the
     * split, unlocks continue from there, and paths that find the device unlocked jump straight to
     * the split.
     */
    private inner class DefaultVideoController(player: InteractiveVideoPlayer) :
        BaseVideoController(player) {
        private val tag = "DefaultVideoController"
        /**
         * One shared instance, so removeCallbacks can cancel a pending delayed pause before every
         * new transition. It calls the player directly because it already runs on the media
         * handler.
         */
        private val pauseRunnable = Runnable { player.pause() }
        /**
         * Parsed once from mEndOfLock. "4500" gives 4500 ms, and text that is not a valid long
         * gives -1.
         */
        private var endOfLockMs: Long

        init {
            endOfLockMs = try {
                player.video.mEndOfLock.toLong()
            } catch (e: Exception) {
                LogUtils.error(tag, "parse mEndOfLock error! mEndOfLock=${player.video.mEndOfLock}")
                -1
            }
        }

        /**
         * Acts only while locked, and any pending pause is cancelled first. If isDynamic is true
         * and no restart is pending, it rewinds, plays and schedules the pause at endOfLockMs. If
         * isDynamic is false it only seeks to the split, without playing.
         */
        override fun onScreenOn(isDynamic: Boolean) {
            mMediaHandler?.removeCallbacks(pauseRunnable)
            if (mIsLocked) {
                if (isDynamic) {
                    if (!mIsFromRestart) {
                        seekAsync(0)
                        playAsync()
                        mMediaHandler?.postDelayed(pauseRunnable, endOfLockMs)
                    }
                } else {
                    seekAsync(endOfLockMs)
                }
            }
        }

        /**
         * Resumes from the current position, so after a screen-on that paused at endOfLockMs
         * playback carries on past the split.
         */
        override fun onNormalUnLock() {
            mMediaHandler?.removeCallbacks(pauseRunnable)
            if (mIsLocked) {
                mIsLocked = false
                LogUtils.debug(TAG, "normal unlock")
                playAsync()
            }
        }

        /**
         * With the screen on it only resumes. With the screen off while locked it jumps to
         * endOfLockMs before playing, so the part before the split is skipped.
         */
        override fun onRapidUnLock() {
            mMediaHandler?.removeCallbacks(pauseRunnable)
            if (mIsScreenOn) {
                LogUtils.debug(tag, "onRapidUnLock Screen is turned on Return")
                playAsync()
                return
            }
            if (mIsLocked) {
                LogUtils.debug(tag, "rapidUnlock unlock")
                pauseAsync()
                seekAsync(endOfLockMs)
                playAsync()
            }
        }

        /**
         * Only when the screen is on and the keyguard is unlocked does it jump to the split and
         * play; otherwise the position is kept.
         */
        override fun onSurfaceChanged() {
            if (mIsScreenOn && !getIfIsLocked()) {
                seekAsync(endOfLockMs)
                playAsync()
            }
        }

        /**
         * When unlocked it starts at the split. When locked it plays without seeking, pauses after
         * endOfLockMs and sets mIsFromRestart, so the next dynamic screen-on does not replay.
         * Looping is turned off in both cases.
         */
        override fun onSurfacePrepare() {
            if (!getIfIsLocked()) {
                seekAsync(endOfLockMs)
                playAsync()
            } else {
                playAsync()
                mMediaHandler?.postDelayed(pauseRunnable, endOfLockMs)
                mIsFromRestart = true
            }
            player.setLooping(false)
        }

        /**
         * Cancels any pending pause before the release is queued, so the pause cannot reach the
         * released player.
         */
        override fun onDestroy() {
            mMediaHandler?.removeCallbacks(pauseRunnable)
            super.onDestroy()
        }

        /**
         * Unlike the other paths it calls the player directly instead of posting, then schedules
         * the pause at endOfLockMs.
         */
        override fun resetAndPlay() {
            LogUtils.debug(tag, "resetAndPlay,seekTo 0 and post pauseRunnable")
            player.seekTo(0)
            player.start()
            mMediaHandler?.postDelayed(pauseRunnable, endOfLockMs)
        }
    }

    /**
     * Chooses the position by whether other music is playing. With music active it plays from
     * loopDelay onward; otherwise it starts at 0, and a timer returns playback to 0 every
     * loopDelay ms. It listens to audio playback changes only while resumed.
     */
    inner class MusicVideoController(player: InteractiveVideoPlayer) :
        BaseVideoController(player) {
        private val tag = "MusicVideoController"
        private val looping: Boolean = player.video.mLooping
        /**
         * mTurn is in seconds: 5 gives 5000 ms. The value is both the restart interval and the
         * seek target while music is active.
         */
        private val loopDelay = player.video.mTurn * 1000L

        /**
         * The only message code posted to loopHandler, so cancelLoop removes every pending tick.
         */
        private var messageWhat = 0
        /**
         * Runs on the main looper, not the media handler. A tick pauses when looping is off, and
         * otherwise restarts from 0 only while resumed with no music active.
         */
        private val loopHandler = object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                if (!looping) {
                    pauseAsync()
                    return
                }
                if (!musicActive && resumed) {
                    LogUtils.debug(tag, "onPlaybackConfigChanged, current position is ${loopDelay}ms")
                    seekToStart()
                }
            }
        }

        /**
         * Copied from the engine at construction, because the controller can be built after
         * onResume has already run.
         */
        private var resumed = engineResumed

        /**
         * Cached result of the last audio query or playback callback; checkAudioMusicActive falls
         * back to it when the system query throws.
         */
        private var musicActive = false
        private val audioManager: AudioManager =
            player.context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

        init {
            // At the end of the file a non-looping video pauses. A looping one returns to
            // loopDelay while resumed with music active; without music nothing happens here and
            // the loop timer handles restarts.
            player.setCompletionListener(object : SurfaceVideoPlayerAider.OnCompletionListener {
                override fun onCompletion(mp: IMediaPlayer?) {
                    LogUtils.debug(tag, "onCompletion resumed=$resumed isMusicActive=$musicActive")
                    if (!looping) {
                        pauseAsync()
                        return
                    }
                    if (resumed && musicActive) {
                        seekToEnd()
                    }
                }
            })
            musicActive = checkAudioMusicActive()
        }

        /**
         * Declared between the two init blocks: Kotlin runs initializers in order, so the callback
         * exists before the second block registers it.
         */
        private val playbackCallback = createPlaybackCallback()

        init {
            if (resumed) {
                audioManager.registerAudioPlaybackCallback(playbackCallback, Handler())
            }
        }

        /**
         * Counts only music content with media usage; playback of any other kind is ignored by the
         * callback.
         */
        private fun isMusicUsage(audioAttributes: AudioAttributes): Boolean {
            return (audioAttributes.contentType == AudioAttributes.CONTENT_TYPE_MUSIC)
                    && (audioAttributes.usage == AudioAttributes.USAGE_MEDIA)
        }

        private fun createPlaybackCallback(): AudioManager.AudioPlaybackCallback {
            return object : AudioManager.AudioPlaybackCallback() {
                private val isActiveMethod: Method by lazy {
                    AudioPlaybackConfiguration::class.java.getDeclaredMethod("isActive").apply {
                        isAccessible = true
                    }
                }

                /**
                 * Reads the private mPlayerState field by reflection. Being lazy, the lookup first
                 * runs inside checkActiveByState's try, so a lookup failure is caught there.
                 */
                private val playerStateField: Field by lazy {
                    AudioPlaybackConfiguration::class.java.getDeclaredField("mPlayerState").apply {
                        isAccessible = true
                    }
                }

                /**
                 * Treats player state 2 as active. On any reflection failure it falls back to the
                 * audio manager's global music flag.
                 */
                private fun checkActiveByState(config: AudioPlaybackConfiguration): Boolean {
                    return try {
                        val playerState = playerStateField.get(config) as Int
                        playerState == 2
                    } catch (e: Exception) {
                        LogUtils.errorWithCause(tag, "checkActiveByState error!", e)
                        checkAudioMusicActive()
                    }
                }

                /**
                 * Tries the compat API first, then the reflected state, then the global flag, each
                 * step handling the failure of the one before.
                 */
                private fun isMusicActive(config: AudioPlaybackConfiguration): Boolean {
                    return try {
                        SysApiCompat.isPlaybackActive(config)
                    } catch (e: Exception) {
                        LogUtils.errorWithCause(tag, "isMusicActive error!", e)
                        checkActiveByState(config)
                    }
                }

                /**
                 * An empty list means nothing is playing: if music was marked active it becomes
                 * inactive, and playback restarts from 0 while resumed. Otherwise each music
                 * config is checked, and only a change of state calls resetAndPlay; music
                 * starting, for example, moves playback to loopDelay.
                 */
                override fun onPlaybackConfigChanged(configs: MutableList<AudioPlaybackConfiguration>?) {
                    if (configs == null) {
                        LogUtils.error(tag, "onPlaybackConfigChanged configs is null")
                        return
                    }
                    if (configs.isEmpty()) {
                        LogUtils.debug(tag, "onPlaybackConfigChanged empty isMusicActive=$musicActive")
                        if (musicActive) {
                            musicActive = false
                            if (resumed) {
                                seekToStart()
                            }
                        }
                        return
                    }

                    configs.forEach { config ->
                        val audioAttributes = config.audioAttributes
                        LogUtils.debug(tag, "onPlaybackConfigChanged, audioAttributes: $audioAttributes")
                        if (isMusicUsage(audioAttributes)) {
                            val newMusicActive = isMusicActive(config)
                            if (musicActive == newMusicActive) {
                                return@forEach
                            }
                            musicActive = newMusicActive
                            LogUtils.debug(
                                tag,
                                "checkAudioAttributes: $audioAttributes isMusicActive: ${musicActive}" +
                                        " isAudioMusicActive=${checkAudioMusicActive()}"
                            )
                            if (resumed) {
                                resetAndPlay()
                            }
                        }
                    }
                }
            }
        }

        /**
         * AudioManager.isMusicActive reports whether any music is playing; if the call throws, the
         * cached flag is returned unchanged.
         */
        private fun checkAudioMusicActive(): Boolean {
            return try {
                audioManager.isMusicActive
            } catch (e: Exception) {
                LogUtils.errorWithCause(tag, "isAudioMusicActive error! ", e)
                musicActive
            }
        }

        private fun cancelLoop() {
            if (loopHandler.hasMessages(messageWhat)) {
                loopHandler.removeMessages(messageWhat)
            }
        }

        /**
         * Cancels first so at most one tick is pending, then fires after loopDelay ms.
         */
        private fun scheduleLoop() {
            cancelLoop()
            LogUtils.debug(tag, "loopForNormalPlay, current position is 0s")
            loopHandler.sendEmptyMessageDelayed(messageWhat, loopDelay)
        }

        /**
         * The timer is armed before the play request is queued. Each tick calls back here, so the
         * cycle repeats every loopDelay ms while no music is active.
         */
        private fun seekToStart() {
            seekAsync(0)
            scheduleLoop()
            playAsync()
        }

        /**
         * Stops the timer so it cannot pull playback back to 0 while music plays.
         */
        private fun seekToEnd() {
            cancelLoop()
            seekAsync(loopDelay)
            playAsync()
        }

        /**
         * Ignores isDynamic and the lock flags; only the resumed state and the music flag matter.
         */
        override fun onScreenOn(isDynamic: Boolean) {
            resetAndPlay()
        }

        override fun onScreenOff() {
            pauseAsync()
        }

        /**
         * musicActive is refreshed on every call. The playback callback is registered only on the
         * not-resumed to resumed transition, or at construction when already resumed, so repeated
         * onResume calls never register it twice.
         * Handler() binds to the calling thread's Looper and requires one.
         */
        override fun onResume() {
            musicActive = checkAudioMusicActive()
            LogUtils.debug(tag, "onResume")
            if (resumed) {
                return
            }
            resumed = true

            audioManager.registerAudioPlaybackCallback(playbackCallback, Handler())
            resetAndPlay()
        }

        /**
         * Unregisters the callback and stops the timer, so no audio change or tick restarts
         * playback while paused.
         */
        override fun onPause() {
            LogUtils.debug(tag, "onPause")
            resumed = false

            audioManager.unregisterAudioPlaybackCallback(playbackCallback)
            cancelLoop()
            pauseAsync()
        }

        /**
         * Runs onPause first so the callback and the timer are gone before the player is released.
         */
        override fun onDestroy() {
            LogUtils.debug(tag, "onDestroy")
            onPause()
            super.onDestroy()
        }

        override fun onSurfaceChanged() {
            resetAndPlay()
        }

        override fun onSurfacePrepare() {
            player.setLooping(false)
            resetAndPlay()
        }

        /**
         * Does nothing while paused; otherwise the cached music flag chooses between the loopDelay
         * position and a timed restart from 0.
         */
        override fun resetAndPlay() {
            if (!resumed) {
                return
            }
            if (musicActive) {
                seekToEnd()
            } else {
                seekToStart()
            }
        }
    }

    /**
     * Plays one of two ranges by orientation: portrait plays from range.second to the end,
     * landscape from 0 to range.first. It also rebuilds its player after errors, with the shared
     * limiter deciding whether another retry is allowed.
     */
    inner class TabletVideoController(player: InteractiveVideoPlayer) :
        BaseVideoController(player) {
        private val tag = "TabletVideoController"
        private var resumed = false
        private var landscape = false
        /**
         * Parsed from orientationDiv. "3000,5000" gives (3000, 5000) and parts after the second
         * are ignored; "4000" gives (4000, 4000); text that does not parse leaves it null, and the
         * segments then fall back to 0 and -1.
         */
        private var range: Pair<Long, Long>? = null
        private val looping: Boolean = player.video.mLooping

        init {
            val orientationDiv = player.video.orientationDiv
            val parts = orientationDiv?.split(",")
            if (parts != null) {
                if (parts.size > 1) {
                    val num0 = parts[0].toLongOrNull()
                    val num1 = parts[1].toLongOrNull()
                    if (num0 != null && num1 != null) {
                        range = num0 to num1
                    }
                } else if (parts.size == 1) {
                    val num = parts[0].toLongOrNull()
                    if (num != null) {
                        range = num to num
                    }
                }
            }

            // Replaces the listener set in the player's init and adds recovery: when the player
            // asks for a replay and the limiter allows it, a rebuild is scheduled RETRY_DELAY_TIME
            // ms later.
            player.setErrorListener(object : SurfaceVideoPlayerAider.OnPlayerErrorListener {
                override fun onError(info: String?) {
                    LogUtils.error(tag, "error: ${info ?: "TBL PlayerError"}, isRebuildOnError=${player.shouldReplayOnError()}")
                    val agent = CwpManager.getInstance()
                    agent.setEnabled(true)
                    StatisticsUtils.reportResourceLoadFailed(tag, "video", player.video.mPath, info)
                    if (player.shouldReplayOnError()) {
                        if (videoRePlayCheck.allowPlay()) {
                            LogUtils.debug(tag, "error occurred, attempting to recreate player. ")
                            scheduleRecreate()
                        } else {
                            LogUtils.error(tag, "Max retry count reached, giving up on video recreation")
                        }
                    }
                }
            })
            // A looping video replays its orientation's range through resetAndPlay, which does
            // nothing while paused.
            player.setCompletionListener(object : SurfaceVideoPlayerAider.OnCompletionListener {
                override fun onCompletion(mp: IMediaPlayer?) {
                    LogUtils.debug(tag, "onCompletion resumed=$resumed isLandscape=$landscape isLooping=$looping resumed=$resumed")
                    if (!looping) {
                        pauseAsync()
                        return
                    }
                    resetAndPlay()
                }
            })
            // updateOrientation refreshes the size only when the orientation differs from the
            // initial false, so updateVideoSize is also called directly to cover portrait.
            resumed = engineResumed
            updateOrientation()
            player.updateVideoSize()
        }

        private fun updateOrientation() {
            val newLandscape = this@CwpEngineImp.isLandscape(player.context)
            if (landscape != newLandscape) {
                landscape = newLandscape
                player.updateVideoSize()
            }
        }

        /**
         * Runs on the media handler after RETRY_DELAY_TIME. The failed player is destroyed, and a
         * new controller with a fresh player for the same video replaces mVideoController and
         * attaches to the current view. The limiter is reset on success, and any exception is
         * logged.
         */
        private fun scheduleRecreate() {
            mMediaHandler?.postDelayed({
                try {
                    LogUtils.debug(tag, "recreateTabletPlayer")
                    player.onDestroy()
                    mVideoController = TabletVideoController(
                        InteractiveVideoPlayer(
                            player.context,
                            player.video,
                            player.engine
                        )
                    )
                    surfaceView?.let { mVideoController?.onCreate(it) }
                    LogUtils.debug(tag, "recreateTabletPlayer player recreated successfully")
                    videoRePlayCheck.reset()
                } catch (e: Exception) {
                    LogUtils.errorWithCause(tag, "recreateTabletPlayer error!", e)
                }
            }, RETRY_DELAY_TIME)
        }

        /**
         * With range (3000, 5000) it plays from 5000 ms to the end; with no range it plays from 0
         * to the end.
         */
        private fun playLastSegment() {
            val pos = range?.second ?: 0
            LogUtils.debug(tag, "startLastPlay pos $pos to end")
            playRangeAsync(pos, -1)
            playAsync()
        }

        /**
         * With range (3000, 5000) it plays from 0 to 3000 ms; with no range the end passed is -1.
         */
        private fun playNormalSegment() {
            val pos = range?.first ?: -1
            LogUtils.debug(tag, "startNormalPlay pos 0 to $pos")
            playRangeAsync(0, pos)
            playAsync()
        }

        /**
         * Restarts playback only when the orientation actually flipped, so other configuration
         * changes keep the current position.
         */
        fun handleConfigChanged() {
            val old = landscape
            updateOrientation()
            if (old != landscape) {
                resetAndPlay()
            }
            LogUtils.debug(tag, "onConfigurationChanged isLandscape=$landscape, old=$old")
        }

        /**
         * Queues the current orientation's range with no separate play request. The engine calls
         * it on screen off, so the right segment is in place for the next screen-on.
         */
        fun resetToFirstFrame() {
            var pos: Long
            if (!landscape) {
                pos = range?.second ?: 0
                LogUtils.debug(tag, "resetToFirstFrame pos $pos to end")
                playRangeAsync(pos, -1)
            } else {
                pos = range?.first ?: -1
                LogUtils.debug(tag, "resetToFirstFrame pos 0 to $pos")
                playRangeAsync(0, pos)
            }
        }

        override fun onScreenOn(isDynamic: Boolean) {
            resetAndPlay()
        }

        override fun onScreenOff() {
            pauseAsync()
        }

        /**
         * Orientation is refreshed on every resume, but playback restarts only on the change from
         * paused to resumed.
         */
        override fun onResume() {
            updateOrientation()
            LogUtils.debug(tag, "onResume resumed=$resumed isLandscape=$landscape")
            if (resumed) {
                return
            }
            resumed = true
            resetAndPlay()
        }

        override fun onPause() {
            LogUtils.debug(tag, "onPause")
            resumed = false
            pauseAsync()
        }

        override fun onDestroy() {
            LogUtils.debug(tag, "onDestroy")
            onPause()
            super.onDestroy()
        }

        override fun onSurfaceChanged() {
            resetAndPlay()
        }

        /**
         * Orientation is read again before starting, because the device may have rotated while no
         * surface existed.
         */
        override fun onSurfacePrepare() {
            player.setLooping(false)
            updateOrientation()
            LogUtils.debug(tag, "onSurfacePrepare isLandscape=$landscape orientationDiv=$range duration=${player.getDuration()}")
            resetAndPlay()
        }

        override fun resetAndPlay() {
            if (!resumed) {
                return
            }
            if (!landscape) {
                playLastSegment()
            } else {
                playNormalSegment()
            }
        }
    }

    companion object {
        private const val TAG = "interactivevideo.CwpEngineImp"
        private const val TYPE_TAG_ANIMATIONS = "Animations"
        private const val POWER_DISPLAY_EVENT = 0
        private const val KEYGUARD_EVENT = 1

        /**
         * Delay in milliseconds before a failed tablet player is rebuilt.
         */
        private const val RETRY_DELAY_TIME = 200L

        private const val RENDER_TYPE = "interactivevideo"
        /**
         * Command sent to the wallpaper engine once the first frame renders.
         */
        private const val ACTION_FINISH_DRAWING = "finishDrawing"
    }

    /**
     * Shared across rebuilt tablet controllers, so the retry count survives each rebuild; it is
     * reset on every texture prepare and after a successful rebuild.
     */
    val videoRePlayCheck = PlayLimiter()

    override fun onWakingUp() {
        super.onWakingUp()
        LogUtils.debug(TAG, "onWakingUp")
    }

    /**
     * If the device is already locked, the player is paused and rewound to zero. The screen-on and
     * restart flags are then cleared, so the next screen-on counts as a fresh wake.
     */
    override fun onGoingSleep() {
        LogUtils.debug(TAG, "onGoingSleep,  mIsLocked=$mIsLocked")
        super.onGoingSleep()
        if (mIsLocked) {
            resetTBLPlayer()
        }
        mIsScreenOn = false
        mIsFromRestart = false
    }

    override fun onScreenOn() {
        super.onScreenOn()
        LogUtils.debug(TAG, "onScreenOn mIsScreenOn = $mIsScreenOn mIsLocked = $mIsLocked")
    }

    /**
     * Positions the player by controller type: the tablet controller queues its orientation range,
     * the music controller is left as it is, and the default controller seeks to 0.
     */
    override fun onScreenOff() {
        super.onScreenOff()
        LogUtils.debug(TAG, "onScreenOff mIsLocked=$mIsLocked, mIsScreenOn=$mIsScreenOn")
        if (mVideoController is TabletVideoController) {
            (mVideoController as TabletVideoController).resetToFirstFrame()
        } else if (mVideoController !is MusicVideoController) {
            resetTBLPlayerToFrame(0)
        }
    }

    /**
     * Only the tablet controller reacts to configuration changes.
     */
    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)
        when (val vc = mVideoController) {
            is TabletVideoController -> vc.handleConfigChanged()
        }
    }

    /**
     * Reads the orientation from the given context's current configuration; any value other than
     * landscape counts as portrait.
     */
    fun isLandscape(context: Context): Boolean {
        return context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
    }
}
