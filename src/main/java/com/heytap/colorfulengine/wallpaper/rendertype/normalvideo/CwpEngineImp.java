/*
 * Plays a local video file as wallpaper through a GL view that renders frames from a
 * SurfaceTexture. init picks the first existing video among the parsed elements and builds a
 * SurfaceVideoPlayerAider on the job handler's thread; player attach, start, pause and release
 * also run there. GL view state follows the wallpaper lifecycle on the calling thread. Lifecycle
 * callbacks run method keys through animator, whose Animations entries choose between restart and
 * continued playback and attach the texture surface on first use. Player errors schedule a
 * delayed, counted rebuild, and onDestroy nulls the handler before releasing everything on it.
 */
package com.heytap.colorfulengine.wallpaper.rendertype.normalvideo;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.service.wallpaper.WallpaperService;
import android.text.TextUtils;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.heytap.colorfulengine.ColorfulException;
import com.heytap.colorfulengine.wallpaper.ColorfulEngine;
import com.heytap.colorfulengine.wallpaper.CwpManager;
import com.heytap.colorfulengine.wallpaper.DefaultColorfulEngine;
import com.heytap.colorfulengine.wallpaper.EngineParams;
import com.heytap.colorfulengine.wallpaper.rendertype.video.VideoGLSurfaceView;

import java.io.File;
import java.util.Arrays;
import java.util.Map;

import app.common.LogUtils;
import app.common.SurfaceVideoPlayerAider;
import app.common.StatisticsUtils;
import app.common.UIFirstUtil;

/**
 * Implements the frame listener so that each decoded video frame can trigger a GL redraw.
 */
public class CwpEngineImp extends DefaultColorfulEngine implements SurfaceTexture.OnFrameAvailableListener {
    private static final String TAG = "normalvideo.CwpEngineImp";

    private static final String ACTION_FINISH_DRAWING = "finishDrawing";

    private static final String RENDER_TYPE = "normalvideo";

    private WallpaperService.Engine mEngine;
    private Context context = null;

    private ParamsBean mParamsBean;

    private SurfaceVideoPlayerAider mMediaPlayer;

    /**
     * Tracks wallpaper visibility; callbacks posted to the media thread check it to decide between
     * playing and pausing.
     */
    private boolean isResume = false;

    /**
     * Job handler from init, volatile because lifecycle calls null it in onDestroy while posted
     * work reads it on the media thread.
     */
    private volatile Handler mMediaHandler = null;

    private static final String TYPE_TAG_ANIMATIONS = "Animations";

    private VideoGLSurfaceView surfaceView = null;

    private SurfaceHolder displaySurface = null;

    /**
     * Set while a rebuild is scheduled, so that a second error or onResume does not queue another.
     */
    private boolean isMediaPlayerBuilding = false;
    /**
     * Counts completed rebuilds and is never reset here; because the check uses <=, counts 0
     * through 1000 pass, allowing up to 1001 rebuilds.
     */
    private volatile int mPlayerRebuildTimes = 0;
    public static final int MAX_PLAYER_REBUILD_TIMES = 1000;

    private String mVideoPath;

    public CwpEngineImp(EngineParams bean) {
        if (bean instanceof ParamsBean) {
            mParamsBean = (ParamsBean) bean;
        } else {
            throw new ColorfulException("bean is not the ParamsBean we wanted");
        }
    }

    /**
     * Without a job handler nothing is set up, so later calls find no player and do nothing.
     */
    @Override
    public void init(WallpaperService.Engine engine, Context context, Handler jobHandler) {
        LogUtils.debug(TAG, "init. jobHandler = " + jobHandler);
        if (jobHandler == null) {
            LogUtils.error(TAG, "init. jobHandler shouldn't be null.");
            return;
        }
        this.context = context;
        mMediaHandler = jobHandler;
        mEngine = engine;
        // HashMap order is not defined, so with several existing files it is not fixed which one
        // wins; each missing file met before the first hit is reported.
        for (Map.Entry<String, Object> entry : mParamsBean.mElements.entrySet()) {
            ParamsBean.NormalVideoInfo normalVideoInfo = (ParamsBean.NormalVideoInfo) entry.getValue();
            File file = new File(normalVideoInfo.path);
            if (file.exists()) {
                LogUtils.verbose(TAG, "init. file.exists()=" + file.exists() + " " + file.length());
                mVideoPath = normalVideoInfo.path;
                initMediaPlayer();
                break;
            } else {
                LogUtils.error(TAG, "video file not exists");
                StatisticsUtils.reportResourceNotFound(RENDER_TYPE, normalVideoInfo.path,
                        "video_not_found");
            }
        }
    }

    /**
     * The handler is cleared first so that state callbacks and rebuilds stop posting new work. The
     * release then runs as one posted task, queued behind earlier player work, and destroyReason
     * completes only after it.
     */
    @Override
    public void onDestroy(WallpaperService.Engine engine, ColorfulEngine.DestroyReason destroyReason) {
        LogUtils.debug(TAG, "onDestroy");
        Handler jobHandler = mMediaHandler;
        mMediaHandler = null;
        if (jobHandler != null) {
            jobHandler.post(() -> {
                if (mMediaPlayer != null) {
                    LogUtils.debug(TAG, "release media player");
                    mMediaPlayer.onDestroy();
                }
                if (surfaceView != null) {
                    surfaceView.destroy();
                }
                if (destroyReason != null) {
                    destroyReason.onComplete();
                }
            });
        } else {
            if (surfaceView != null) {
                surfaceView.destroy();
            }
            if (destroyReason != null) {
                destroyReason.onComplete();
            }
        }
    }

    /**
     * The GL view is set up at once, but playback waits for its state callback, because the video
     * texture must exist before the player can attach.
     */
    @Override
    public void onSurfaceCreated(SurfaceHolder surfaceHolder) {
        LogUtils.debug(TAG, "onSurfaceCreated ");
        initGL(surfaceHolder);
        surfaceView.setStateCallback(() -> {
            if(mMediaHandler == null) {
                return;
            }
            // On the media thread: "102" runs without fallback, the view resumes, and "103" runs
            // with fallback. If the wallpaper became hidden meanwhile, view and player are paused
            // again so that a surface created while hidden does not keep playing.
            mMediaHandler.post(() -> {
                animator("102", false);
                if (surfaceView != null) {
                    surfaceView.onResume();
                }
                animator("103", true);
                if (!isResume) {
                    if(surfaceView != null) {
                        surfaceView.onPause();
                    }
                    if(mMediaPlayer != null) {
                        mMediaPlayer.pause();
                    }
                }
            });
        });
    }

    /**
     * The player is destroyed on every surface loss. The GL view is told only when this holder is
     * still the current one; an older holder replaced in initGL was already handled there.
     */
    @Override
    public void onSurfaceDestroyed(SurfaceHolder holder) {
        super.onSurfaceDestroyed(holder);
        LogUtils.debug(TAG, "onSurfaceDestroyed");
        if (mMediaHandler != null) {
            mMediaHandler.post(() -> {
                if (mMediaPlayer != null) {
                    mMediaPlayer.onDestroy();
                }
                if (holder.equals(displaySurface)) {
                    if (surfaceView != null) {
                        surfaceView.surfaceDestroyed(holder);
                    }
                }
            });
        } else {
            if (holder.equals(displaySurface)) {
                if (surfaceView != null) {
                    surfaceView.surfaceDestroyed(holder);
                }
            }
        }
    }

    /**
     * Forwards size changes so that the GL view can update for the new surface dimensions.
     */
    @Override
    public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        super.onSurfaceChanged(holder, format, width, height);
        if (surfaceView != null) {
            surfaceView.surfaceChanged(holder, format, width, height);
        }
    }


    @Override
    public void onPause() {
        LogUtils.debug(TAG, "onPause");
        // Clears the UI-first state set in onResume, using the same pid, tid and value 5012.
        UIFirstUtil.unSetUIFirstUxState(Process.myPid(), Process.myTid(), 5012);
        // Cleared before posting so that an attach callback still pending on the media thread
        // pauses instead of starting.
        isResume = false;
        if (surfaceView != null) {
            surfaceView.onPause();
        }
        if (mMediaHandler != null) {
            mMediaHandler.post(() -> {
                if (mMediaPlayer != null) {
                    mMediaPlayer.pause();
                }
            });
        }
    }

    @Override
    public void onResume() {
        LogUtils.debug(TAG, "onResume");
        UIFirstUtil.setLiveUxState(Process.myPid(), Process.myTid(), 5012);
        isResume = true;
        if (surfaceView != null) {
            surfaceView.onResume();
        }
        // A pending rebuild replays on its own through animator("102", isResume), so "103" would
        // act on a player about to be replaced; a true result from rebuildMediaPlayerIfNeeded
        // means it just scheduled one.
        if(isMediaPlayerBuilding || rebuildMediaPlayerIfNeeded()) {
            LogUtils.debug(TAG, "rebuilding player and replaying");
            return;
        }

        LogUtils.debug(TAG, "exec animator");
        animator("103", true);
    }

    @Override
    public void onUnlock() {
        super.onUnlock();
        LogUtils.debug(TAG, "onResumeFromLock");
        animator("106", true);
    }

    /**
     * A missing method key is thrown and caught locally. With playIfNormalVisible, it falls back
     * to "105" with false, so at most one fallback runs. Methods of non-Animations types are
     * ignored.
     */
    private void animator(String methodStr, boolean playIfNormalVisible) {
        ParamsBean.MethodInfo methodInfo = (ParamsBean.MethodInfo) mParamsBean.mMethods.get(methodStr);
        LogUtils.debug(TAG, "animator. method=" + methodStr + ", runNormalVisible=" + playIfNormalVisible + ", method=" + methodInfo);
        try {
            if (methodInfo == null) {
                throw new ColorfulException("animator. Method is null. methodKey=" + methodStr);
            }
            if (TextUtils.equals(TYPE_TAG_ANIMATIONS, methodInfo.type)) {
                animatorByAnimations(methodInfo);
            }
        } catch (ColorfulException e) {
            LogUtils.error(TAG, e.getMessage());
            if (playIfNormalVisible) {
                animator("105", false);
            }
        }
    }

    /**
     * The anim's action picks the start mode: rePlay restarts and goonPlay continues, while any
     * other value makes startAfterPrepared post nothing.
     */
    private void animatorByAnimations(ParamsBean.MethodInfo methodInfo) {
        ParamsBean.ActionAnimInfo actionAnimInfo =
                (ParamsBean.ActionAnimInfo) mParamsBean.mAnimations.get(methodInfo.animId);
        if (actionAnimInfo == null) {
            LogUtils.error(TAG, "animatorByAnimations. anim is null");
            return;
        }

        boolean actionStartAtFirst = TextUtils.equals(ParamsBean.PlayMode.rePlay.toString(),
                actionAnimInfo.action);
        boolean actionStartGoOnLast = TextUtils.equals(ParamsBean.PlayMode.goonPlay.toString(),
                actionAnimInfo.action);

        LogUtils.verbose(TAG, "animatorByAnimations rePlay=" + actionStartAtFirst + " goonPlay=" + actionStartGoOnLast);
        if (mMediaHandler == null) {
            return;
        }

        if (mMediaPlayer == null) {
            LogUtils.error(TAG, "animatorByAnimations. mMediaPlayer is null");
            return;
        }

        // A player already attached to the texture can start at once; otherwise the surface must
        // be attached first and playback waits for its callback.
        if (mMediaPlayer.isSurfaceAttached()) {
            startAfterPrepared(actionStartAtFirst, actionStartGoOnLast);
        } else {
            if (surfaceView.getVideoSurfaceTexture() == null) {
                LogUtils.debug(TAG, "surface texture not ready");
                return;
            }

            // Registered before attaching so that the first decoded frame already triggers a
            // render request.
            surfaceView.getVideoSurfaceTexture().setOnFrameAvailableListener(this);

            // Attach runs on the media thread. The callback checks isResume again, because
            // visibility may change before preparation finishes.
            mMediaHandler.post(() -> mMediaPlayer.attachSurface(new Surface(surfaceView.getVideoSurfaceTexture()), false, mediaPlayer -> {
                if (isResume) {
                    startAfterPrepared(actionStartAtFirst, actionStartGoOnLast);
                } else {
                    if (mMediaHandler != null) {
                        mMediaHandler.post(() -> {
                            if (mMediaPlayer != null) {
                                mMediaPlayer.pause();
                            }
                        });
                    }
                }
            }));
        }
    }

    /**
     * Reads the handler into a local so that onDestroy nulling the field cannot cut in between the
     * null check and the post.
     */
    private void startAfterPrepared(boolean actionStartAtFirst, boolean actionStartGoOnLast) {
        LogUtils.verbose(TAG, "startAfterPrepared rePlay=" + actionStartAtFirst + " goonPlay=" + actionStartGoOnLast);
        if (mMediaPlayer == null) {
            LogUtils.error(TAG, "startAfterPrepared. mMediaPlayer shouldn't be null.");
            return;
        }
        Handler handler = mMediaHandler;
        if (handler == null) {
            return;
        }
        handler.post(() -> {
            if (mMediaPlayer != null) {
                if (actionStartAtFirst) {
                    mMediaPlayer.start();
                } else if (actionStartGoOnLast) {
                    mMediaPlayer.resume();
                }
            }
        });
    }

    /**
     * SurfaceTexture calls this for each new frame; requestRender asks the GL view to draw it.
     */
    @Override
    public void onFrameAvailable(android.graphics.SurfaceTexture surfaceTexture) {
        if (surfaceView != null) {
            surfaceView.requestRender();
        }
    }

    /**
     * Does nothing until displaySurface is set; initGL assigns it before calling.
     */
    private void createGlSurfaceView() {
        if (displaySurface != null) {
            surfaceView = new VideoGLSurfaceView(context, null);
            surfaceView.setHolder(displaySurface);
        }
    }

    /**
     * The first surface creates the GL view. A later surface first tears the view down from the
     * old holder, then rebinds it to the new one, so the view is never bound to two holders at
     * once.
     */
    private void initGL(SurfaceHolder holder) {
        if (displaySurface == null) {
            displaySurface = holder;
            createGlSurfaceView();
            surfaceView.surfaceCreated(holder);
        } else {
            LogUtils.debug(TAG, "on new surface created ");
            surfaceView.surfaceDestroyed(displaySurface);
            displaySurface = holder;
            surfaceView.setHolder(displaySurface);
            surfaceView.surfaceCreated(displaySurface);
        }
    }

    /**
     * Returns true only when a rebuild was actually queued. A null handler, a player that does not
     * ask for replay, or the count limit all return false. removeCallbacks plus postDelayed keeps
     * at most one rebuild pending, run 200 ms later.
     */
    private boolean rebuildMediaPlayerIfNeeded() {
        if(!isMediaPlayerBuilding) {
            if(mMediaPlayer != null && mMediaPlayer.shouldReplayOnError()) {
                if(mPlayerRebuildTimes <= MAX_PLAYER_REBUILD_TIMES) {
                    if (mMediaHandler != null) {
                        isMediaPlayerBuilding = true;
                        mMediaHandler.removeCallbacks(mRebuildPlayerRunnable);
                        mMediaHandler.postDelayed(mRebuildPlayerRunnable, 200);
                        return true;
                    }
                    return false;
                }
                LogUtils.error(TAG, "media player rebuild times reach max");
            }
        } else {
            LogUtils.error(TAG, "media player is building");
        }
        return false;
    }

    /**
     * Listeners are cleared before release so that the old player's callbacks cannot trigger
     * another rebuild or resize the view. Because this runs on the handler's looper,
     * initMediaPlayer builds the new player inline, before "102" replays.
     */
    private Runnable mRebuildPlayerRunnable = () -> {
        mPlayerRebuildTimes ++;
        mMediaPlayer.setInfoListener(null);
        mMediaPlayer.setErrorListener(null);
        mMediaPlayer.setVideoSizeListener(null);
        mMediaPlayer.release();
        mMediaPlayer = null;
        initMediaPlayer();
        animator("102", isResume);
        // Cleared only after the replay, so that onResume calls during the rebuild return early.
        isMediaPlayerBuilding = false;
        LogUtils.debug(TAG, "rebuild media player done, times " + mPlayerRebuildTimes);
    };

    /**
     * Builds the player on the media thread: inline when already there, otherwise posted. A null
     * handler means init never completed, so nothing is built.
     */
    private void initMediaPlayer() {
        if(mMediaHandler == null) {
            LogUtils.debug(TAG, "initMediaPlayer err, mMediaHandler is null");
            return;
        }

        Runnable mediaPlayerInit = () -> {
            // Without an engine or a chosen video path, no player is created and mMediaPlayer
            // stays as it was.
            if (mEngine == null || TextUtils.isEmpty(mVideoPath)) {
                LogUtils.debug(TAG, "initMediaPlayer err, engine " + mEngine + " video " + mVideoPath);
                return;
            }

            LogUtils.debug(TAG, "run initMediaPlayer " + Looper.myLooper());
            mMediaPlayer = new SurfaceVideoPlayerAider(context, RENDER_TYPE);
            mMediaPlayer.setDataSourcePath(mVideoPath);
            // On error the manager is re-enabled, the failure is reported, and a rebuild is
            // attempted, subject to the building flag and the count limit.
            mMediaPlayer.setErrorListener(msg -> {
                LogUtils.error(TAG, "init. " + "MediaPlayer error." + " msg=" + msg);
                CwpManager.getInstance().setEnabled(true);
                StatisticsUtils.reportResourceLoadFailed(TAG, "video",
                        mVideoPath, msg);
                rebuildMediaPlayerIfNeeded();
            });
            mMediaPlayer.setInfoListener((mp, what, extra) -> {
                LogUtils.debug(TAG,"onInfo: what = " + what + " , extra = " + Arrays.toString(extra));
                // Info code 3 triggers the finishDrawing command to the wallpaper engine; every
                // info event is reported as handled.
                if (mEngine != null && what == 3) {
                    mEngine.onCommand(ACTION_FINISH_DRAWING, 0, 0, 0, null, false);
                }
                return true;
            });
            // Video dimensions go to the GL view as they become known.
            mMediaPlayer.setVideoSizeListener((mp, width, height) -> {
                if (surfaceView != null) {
                    surfaceView.setVideoSize(width, height);
                }
            });
        };

        if(Looper.myLooper() == mMediaHandler.getLooper()) {
            mediaPlayerInit.run();
        } else {
            mMediaHandler.post(mediaPlayerInit);
        }
    }
}
