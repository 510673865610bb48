/*
 * Decodes a video with MediaCodec in asynchronous mode onto a Surface backed by a SurfaceTexture,
 * so each frame can be sampled in GL as an external OES texture. Callers request a frame by time
 * through setPresentationTime, which clamps the time and posts a decode step to a dedicated
 * handler thread. That step takes a free input buffer index queued by the codec callback, fills it
 * from the extractor and queues it. The codec renders each output buffer straight to the Surface,
 * the SurfaceTexture listener counts arriving frames on the main looper, and updateAndBind on the
 * GL thread latches the newest one and binds it. Codec failures lead to a flush-and-restart, or to
 * a fresh decoder when no codec is held.
 */
package com.heytap.colorfulengine.wallpaper.rendertype.superwallpaper;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.os.Trace;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.opengles.GL10;

import app.common.LogUtils;
import app.common.UIFirstUtil;

/**
 * Owns the GL texture, SurfaceTexture, Surface and decoder together; the constructor issues GL
 * calls, so it needs a current GL context, and release or releaseGLResources need one as well to
 * delete the texture.
 */
public class VideoTexture {

    private static final String TAG = "VideoTexture";

    /**
     * Upper bound in milliseconds on waiting for the decoder thread to end during release; after
     * that the release returns and only logs whether the thread is still alive.
     */
    private static final int JOIN_THREAD_TIME = 200;

    /**
     * firstFrameAvailable can arrive more than once, since the first SurfaceTexture frame and
     * every codec configure-and-start both call it; onError comes from the codec callback just
     * before recovery.
     */
    interface FrameListener {
        void firstFrameAvailable();
        void onError();
    }

    private int mTextureId;
    private final SurfaceTexture mSurfaceTexture;
    private final VideoDecoder mVideoCodec;
    private final Surface mSurface;
    /**
     * Filled by updateAndBind each time a new frame is latched; the same array is returned to
     * callers, so they see later updates in place.
     */
    private final float[] mTransformMatrix = new float[16];
    /**
     * Last time handed to the decoder; -1 means none yet, so the first call is never treated as a
     * repeat.
     */
    private long mLastPresentationTime = -1;
    /**
     * Frames rendered into the SurfaceTexture but not yet latched; incremented on the main looper
     * and reset on the GL thread, both under this object's lock.
     */
    private int mAvailableFrameCount = 0;

    /**
     * Only read and written inside the frame listener, which runs on the main looper.
     */
    private boolean isFirstFrameAvailAble = true;

    public VideoTexture(VideoExtractor extractor, MediaCodec codec, final FrameListener listener) {
        mTextureId = createOesTextureId();
        mSurfaceTexture = new SurfaceTexture(mTextureId);
        // Runs on the main looper because of the Handler passed below, not on the decoder or GL
        // thread.
        mSurfaceTexture.setOnFrameAvailableListener(surfaceTexture -> {
            if (isFirstFrameAvailAble) {
                LogUtils.error(TAG, "isFirstFrameAvailAble");
                isFirstFrameAvailAble = false;
                if (listener != null) {
                    listener.firstFrameAvailable();
                }
            }
            // The count is shared with updateAndBind, which is synchronized on this same object.
            synchronized (VideoTexture.this) {
                mAvailableFrameCount++;
                updateFrameCount();
            }
        }, new Handler(Looper.getMainLooper()));
        mSurface = new Surface(mSurfaceTexture);
        // The decoder renders into mSurface, so its output reaches this texture through the
        // SurfaceTexture.
        mVideoCodec = new VideoDecoder(extractor, mSurface, codec, listener);
    }

    /**
     * Sets linear filtering and clamp-to-edge wrapping on the external target, then unbinds so
     * texture unit 0 is left without this binding.
     */
    private int createOesTextureId() {
        int[] texId = new int[1];
        GLES20.glGenTextures(1, texId, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texId[0]);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
        return texId[0];
    }

    /**
     * Trace.setCounter exists only from API 29, hence the check; the hash code keeps counters of
     * several instances apart in one trace.
     */
    private void updateFrameCount() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Trace.setCounter("AvailableFrame@" + this.hashCode(), mAvailableFrameCount);
        }
    }

    public long getDuration() {
        return mVideoCodec.getExtractor().getDuration();
    }

    public int getHeight() {
        return mVideoCodec.getExtractor().getHeight();
    }

    public float[] getTransformMatrix() {
        return mTransformMatrix;
    }

    /**
     * Thread id of the decoder's HandlerThread, which is started in the decoder's constructor.
     */
    public int getVideoCodecTid() {
        return mVideoCodec.getThread().getThreadId();
    }

    public int getWidth() {
        return mVideoCodec.getExtractor().getWidth();
    }

    /**
     * Full teardown: deletes the texture, releases the extractor and codec and ends the decoder
     * thread, then releases the Surface and SurfaceTexture. Zeroing mTextureId makes later
     * updateAndBind calls return early.
     */
    public void release() {
        if (mTextureId != 0) {
            GLES20.glDeleteTextures(1, new int[]{mTextureId}, 0);
            mTextureId = 0;
        }
        mVideoCodec.release();
        mSurface.release();
        mSurfaceTexture.release();
    }

    /**
     * Frees only the GL-side objects and detaches the frame listener; the decoder, its codec and
     * its thread are left untouched.
     */
    public void releaseGLResources() {
        if (mTextureId != 0) {
            GLES20.glDeleteTextures(1, new int[]{mTextureId}, 0);
            mTextureId = 0;
        }
        if (mSurface != null) {
            mSurface.release();
        }
        if (mSurfaceTexture != null) {
            mSurfaceTexture.setOnFrameAvailableListener(null);
            mSurfaceTexture.release();
        }
    }

    /**
     * Flushes and restarts the current codec, or builds a new one if none is held; see
     * recoverCodec.
     */
    public void resetCodec() {
        mVideoCodec.triggerRecover();
    }

    /**
     * Skips a repeated non-zero time so the same frame is not queued twice, while 0 always goes
     * through. Example: 40000 then 40000 sends one decode, but 0 then 0 sends two.
     */
    public void setPresentationTime(long presentationTime) {
        if (mLastPresentationTime == presentationTime && presentationTime != 0) {
            LogUtils.debug(TAG, "Last decode time equals current decode time!");
            return;
        }
        mLastPresentationTime = presentationTime;
        mVideoCodec.seekTo(presentationTime);
    }

    /**
     * Only stops the codec; it is not released, and the input queue and thread are kept.
     */
    public void stopCodec() {
        mVideoCodec.triggerStop();
    }

    /**
     * If no new frame has arrived, the previously latched frame stays in the texture and is bound
     * again.
     */
    public synchronized void updateAndBind(int texUnit) {
        if (mTextureId == 0) {
            return;
        }
        // A single updateTexImage latches the most recent frame, so pending frames collapse into
        // one: a count of 3 yields one latch and the count returns to zero.
        if (mAvailableFrameCount > 0) {
            mAvailableFrameCount = 0;
            mSurfaceTexture.updateTexImage();
            mSurfaceTexture.getTransformMatrix(mTransformMatrix);
            updateFrameCount();
        }

        // texUnit is an offset from GL_TEXTURE0, so 2 selects GL_TEXTURE2.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + texUnit);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mTextureId);
    }

    /**
     * Drives one MediaCodec on its own HandlerThread: input buffer indices flow from the codec
     * callback into inputQueue, decode requests are posted to handler, and an exception in a
     * guarded step leads to triggerRecover.
     */
    private static class VideoDecoder {
        private MediaCodec codec;
        private VideoExtractor extractor;
        private final FrameListener listener;
        private final String mimeType;
        private final Handler handler;
        private final HandlerThread thread;
        /**
         * Free input buffer indices reported by the codec; they become invalid once the codec is
         * flushed or released, so recovery and release clear it.
         */
        private final LinkedBlockingDeque<Integer> inputQueue = new LinkedBlockingDeque<>();
        /**
         * Consecutive polls that found no input buffer; any successful poll resets it.
         */
        private int retryCount = 0;
        private final Surface surface;
        /**
         * Set for the duration of startDecoder and cleared in finally, so a failed start does not
         * block later ones.
         */
        private boolean starting = false;

        private final MediaCodec.Callback codecCallback = new MediaCodec.Callback() {
            @Override
            public void onInputBufferAvailable(final MediaCodec mediaCodec, final int index) {
                try {
                    // The deque is unbounded, so put does not wait.
                    inputQueue.put(index);
                    traceInputQueue();
                } catch (InterruptedException ignore) {
                    // ignore
                }
            }

            @Override
            public void onOutputBufferAvailable(final MediaCodec mediaCodec, final int index,
                                                final MediaCodec.BufferInfo bufferInfo) {
                if (index >= 0) {
                    executeSafely(new Runnable() {
                        @Override
                        public void run() {
                            // Rendering true sends the buffer to the Surface, which fires the
                            // SurfaceTexture frame listener; an exception here is routed into
                            // recovery by executeSafely.
                            codec.releaseOutputBuffer(index, true);
                        }
                    });
                }
            }

            @Override
            public void onOutputFormatChanged(final MediaCodec mediaCodec,
                                              final MediaFormat mediaFormat) {
            }

            // Notifies the owner, then flushes and restarts or rebuilds the codec.
            @Override
            public void onError(final MediaCodec mediaCodec,
                                final MediaCodec.CodecException e) {
                listener.onError();
                triggerRecover();
            }
        };

        /**
         * A non-null codec is stopped first so it returns to the uninitialized state and can be
         * configured on the decoder thread; with a null codec a new one is created there instead.
         */
        public VideoDecoder(VideoExtractor extractor, Surface surface, MediaCodec codec, FrameListener listener) {
            this.extractor = extractor;
            this.surface = surface;
            this.mimeType = extractor.getMimeType();
            // decoder thread runs at the highest priority
            thread = new HandlerThread("VideoCodec", -20);
            thread.start();
            final Looper looper = thread.getLooper();
            // getLooper returns null when the thread is not alive, in which case the handler falls
            // back to the calling thread's looper.
            handler = looper == null ? new Handler() : new Handler(looper);
            UIFirstUtil.reportKeyThread2(thread.getThreadId(), "VideoCodec", 5012);
            UIFirstUtil.setLiveUxState(Process.myPid(), thread.getThreadId(), 5012);
            if (codec != null) {
                codec.stop();
            }
            this.listener = listener;
            startCodec(codec);
            traceInputQueue();
        }

        private void traceInputQueue() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Trace.setCounter("InputQueue@" + this.hashCode(), inputQueue.size());
            }
        }

        /**
         * Any exception from the task is swallowed and turned into a recovery request.
         */
        private void runGuarded(Runnable task) {
            try {
                task.run();
            } catch (final Exception e) {
                triggerRecover();
            }
        }

        /**
         * Creates a decoder for the extractor's MIME type, configured to render into the shared
         * Surface; seekTo(0) then posts a decode of the first frame. Errors are only logged, so
         * codec may be left created but not started.
         */
        private void startDecoder() {
            if (starting) {
                return;
            }
            starting = true;
            try {
                codec = MediaCodec.createDecoderByType(mimeType);
                codec.setCallback(codecCallback);
                codec.configure(extractor.getMediaFormat(), surface, null, 0);
                codec.start();
                seekTo(0);
                listener.firstFrameAvailable();
            } catch (Exception e) {
                LogUtils.error(TAG, "resetCodec error:" + e.getMessage());
            } finally {
                starting = false;
            }
        }

        /**
         * Posted by seekTo, so the decode runs on the decoder thread.
         */
        private void queueDecode(long presentationTimeUs) {
            decodeFrame(presentationTimeUs);
        }

        /**
         * Same setup as startDecoder, but for the codec passed to the constructor instead of one
         * created here.
         */
        private void configureAndStart() {
            try {
                codec.setCallback(codecCallback);
                codec.configure(extractor.getMediaFormat(), surface, null, 0);
                codec.start();
                seekTo(0);
                listener.firstFrameAvailable();
            } catch (final Exception e) {
                LogUtils.error(TAG, "startCodec error:" + e.getMessage());
            }
        }

        /**
         * With a codec held, flushes and restarts it on the calling thread; otherwise posts
         * startDecoder to the decoder thread.
         */
        private void recoverCodec() {
            LogUtils.debug(TAG, "resetCodec");
            if (codec != null) {
                runGuarded(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            codec.flush();
                            // Indices queued before the flush are no longer valid; the codec
                            // reports fresh ones after start.
                            inputQueue.clear();
                            traceInputQueue();
                            // In asynchronous mode a flushed codec stays idle until start is
                            // called again.
                            codec.start();
                        } catch (final Exception e) {
                            LogUtils.errorWithCause(
                                    TAG,
                                    "Failed to flush MediaCodec",
                                    e
                            );
                            // With codec null, the next recovery takes the else branch and builds
                            // a new decoder.
                            codec.release();
                            codec = null;
                        }
                    }
                });
            } else {
                handler.post(this::startDecoder);
            }
        }

        /**
         * Called once from the constructor; a null codec goes through recovery, which posts
         * startDecoder because the field is still null.
         */
        private void startCodec(MediaCodec codec) {
            LogUtils.debug(TAG, "startCodec");
            if (codec == null) {
                recoverCodec();
                return;
            }
            this.codec = codec;
            handler.post(this::configureAndStart);
        }

        /**
         * Errors from stop are only logged; the codec object is kept, not released.
         */
        private void stopDecoder() {
            if (codec == null) {
                return;
            }
            try {
                codec.stop();
            } catch (final Exception e) {
                LogUtils.error(TAG, "stopCodec error:" + e.getMessage());
            }
        }

        /**
         * Waits up to 100 ms for a free input buffer, fills it through the extractor for the given
         * time and queues it with that time as presentation time.
         */
        public void decodeFrame(long currentTimeInUs) {
            Trace.beginSection("decode-" + currentTimeInUs);
            runGuarded(new Runnable() {
                @Override
                public void run() {
                    Integer inputBufferIdx;
                    try {
                        inputBufferIdx = inputQueue.poll(100, TimeUnit.MILLISECONDS);
                        traceInputQueue();
                    } catch (final InterruptedException ignore) {
                        return;
                    }
                    if (inputBufferIdx == null) {
                        LogUtils.error(TAG, "inputBuffer is not available");
                        // Each miss can wait up to 100 ms, so eleven consecutive misses, roughly
                        // 1.1 s, trigger the rebuild below.
                        retryCount++;
                        // too many misses: drop the codec and rebuild it
                        if (retryCount > 10) {
                            retryCount = 0;
                            codec.release();
                            codec = null;
                            triggerRecover();
                        }
                        return;
                    }
                    retryCount = 0;
                    ByteBuffer inputBuffer = codec.getInputBuffer(inputBufferIdx);
                    int position = extractor.fillInputBuffer(inputBuffer, currentTimeInUs);
                    // A size of zero or less means the extractor supplied no sample, which is
                    // handled as end of stream.
                    if (position > 0) {
                        codec.queueInputBuffer(inputBufferIdx, 0, position, currentTimeInUs,
                                MediaCodec.BUFFER_FLAG_KEY_FRAME);
                    } else {
                        LogUtils.warn(TAG, "oops, end-of-stream, time=" + currentTimeInUs);
                        // An empty buffer with the end-of-stream flag tells the codec no more
                        // input follows.
                        codec.queueInputBuffer(inputBufferIdx, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    }
                }
            });
            Trace.endSection();
        }

        public VideoExtractor getExtractor() {
            return extractor;
        }

        public HandlerThread getThread() {
            return thread;
        }

        /**
         * Keeps a time within 0 and the duration: with a duration of 5000000, -10 becomes 0 and
         * 6000000 becomes 5000000.
         */
        public long clampTime(long timeInUs) {
            return Math.max(0, Math.min(extractor.getDuration(), timeInUs));
        }

        /**
         * Afterwards extractor and codec are null, so getExtractor returns null.
         */
        public void release() {
            if (extractor != null) {
                extractor.release();
                extractor = null;
            }
            if (codec != null) {
                try {
                    codec.stop();
                } catch (final Exception e) {
                    LogUtils.error(TAG, "stop MediaCodec to set it to Uninitialized state.");
                } finally {
                    // In finally, so the codec is released even when stop throws.
                    codec.release();
                    codec = null;
                }
            }
            inputQueue.clear();
            // Drops pending decode and start posts so none runs after release.
            handler.removeCallbacksAndMessages(null);
            if (thread.isAlive()) {
                thread.quitSafely();
                try {
                    // Waits at most JOIN_THREAD_TIME ms; if the thread is still alive afterwards,
                    // release returns anyway.
                    thread.join(JOIN_THREAD_TIME);
                } catch (final InterruptedException e) {
                    LogUtils.error(TAG, "VideoCodec " + thread.getName() + " quitSafely failed.");
                }
            }

            LogUtils.debug(TAG, "VideoCodec thread alive: " + thread.isAlive());
        }

        /**
         * Callable from any thread; only the clamped time crosses to the decoder thread.
         */
        public void seekTo(long timeInUs) {
            timeInUs = clampTime(timeInUs);
            Trace.beginSection("send-decode-" + timeInUs);
            // The lambda may only capture an effectively final variable, and timeInUs was
            // reassigned above.
            final long tempTimeInUs = timeInUs;
            handler.post(() -> queueDecode(tempTimeInUs));
            Trace.endSection();
        }

        public void triggerRecover() {
            recoverCodec();
        }

        public void triggerStop() {
            stopDecoder();
        }

        /**
         * Used to release output buffers from the codec callback.
         */
        private void executeSafely(Runnable runnable) {
            runGuarded(runnable);
        }

    }
}
