/*
 * Wraps a MediaExtractor over a video given as a content Uri, a file path or an asset descriptor.
 * It selects the first track whose MIME type starts with "video/" and caches that track's
 * duration, size, frame rate and per-frame interval. fillInputBuffer is the main entry point: it
 * validates the request, moves the extractor to the requested time through seekTo, and reads one
 * sample into the caller's buffer. When that read returns -1, it rebuilds the extractor and
 * retries once. release frees the extractor and closes the descriptor if one was given.
 */
package com.heytap.colorfulengine.wallpaper.rendertype.superwallpaper;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.text.TextUtils;

import java.io.IOException;
import java.nio.ByteBuffer;

import app.common.LogUtils;

public class VideoExtractor {

    private static final String TAG = "VideoExtractor";

    private Context mContext;

    private Uri mUri;

    private String mFilePath;

    /**
     * Each constructor sets only one of mUri, mFilePath and mAssetFileDescriptor.
     * createMediaExtractor checks them in that order.
     */
    private AssetFileDescriptor mAssetFileDescriptor;

    private MediaExtractor mMediaExtractor;

    private MediaFormat mMediaFormat;

    private String mMimeType;

    private long mDuration;

    private int mWidth;

    private int mHeight;

    private int mFrameRate;

    /**
     * Microseconds between frames, computed once from the frame rate. seekTo uses it as its step
     * unit.
     */
    private int mFrameInterval;

    /**
     * Microseconds per second, divided by the frame rate to give mFrameInterval.
     */
    final int FRAME_INTERVAL = 1000000;

    public VideoExtractor(Context context, Uri uri) throws IOException {
        if (uri == null) {
            throw new IllegalArgumentException("uri can't be null");
        }
        mContext = context;
        mUri = uri;
        createMediaExtractor();
    }

    public VideoExtractor(String file) throws IOException {
        if (file == null) {
            throw new IllegalArgumentException("file can't be null");
        }
        mFilePath = file;
        createMediaExtractor();
    }

    public VideoExtractor(AssetFileDescriptor assetFileDescriptor) throws IOException {
        if (assetFileDescriptor == null) {
            throw new IllegalArgumentException("fileDescriptor can't be null");
        }
        mAssetFileDescriptor = assetFileDescriptor;
        createMediaExtractor();
    }

    /**
     * Also called to rebuild the extractor after a failed read, so it releases any existing
     * extractor before creating a new one.
     */
    private void createMediaExtractor() throws IOException {
        if (mMediaExtractor != null) {
            mMediaExtractor.release();
        }
        mMediaExtractor = new MediaExtractor();
        if (mUri != null) {
            mMediaExtractor.setDataSource(mContext, mUri, null);
        } else if (mFilePath != null) {
            mMediaExtractor.setDataSource(mFilePath);
        } else {
            mMediaExtractor.setDataSource(mAssetFileDescriptor);
        }

        int trackCount = mMediaExtractor.getTrackCount();
        for (int i = 0; i < trackCount; ++i) {
            // mMediaFormat and mMimeType are overwritten for each track inspected. Only the first
            // video track stops the loop and is selected.
            mMediaFormat = mMediaExtractor.getTrackFormat(i);
            // 解码低延迟
            mMediaFormat.setInteger(MediaFormat.KEY_LOW_LATENCY, 1);
            mMimeType = mMediaFormat.getString(MediaFormat.KEY_MIME);
            if (!TextUtils.isEmpty(mMimeType) && mMimeType.startsWith("video/")) {
                mMediaExtractor.selectTrack(i);
                mDuration = mMediaFormat.getLong(MediaFormat.KEY_DURATION);
                LogUtils.debug(TAG, "mMediaExtractor init duration:" + mDuration);
                mWidth = mMediaFormat.getInteger(MediaFormat.KEY_WIDTH);
                mHeight = mMediaFormat.getInteger(MediaFormat.KEY_HEIGHT);
                LogUtils.debug(TAG, "mMediaExtractor init width: " + mWidth + ", height: " + mHeight);
                mFrameRate = mMediaFormat.getInteger(MediaFormat.KEY_FRAME_RATE);
                // Integer division truncates: 30 fps gives 33333 and 24 fps gives 41666.
                mFrameInterval = FRAME_INTERVAL / mFrameRate;
                return;
            }
        }

        throw new IllegalStateException("no video track found");
    }

    /**
     * Worked with mFrameInterval 33333, the half-frame threshold is 16666. A diff of 10000 stays
     * put, 40000 advances once, 70000 advances twice, and 100000 seeks. If an advance returns
     * false, control falls through to the seek below, possibly after one advance has already
     * succeeded.
     */
    private void seekTo(long presentationTimeUs) {
        long sampleTimeUs = mMediaExtractor.getSampleTime();
        // -1 表示当前没有可用的采样，只能 seekTo
        // 目标时间早于当前采样时间，直接 seekTo
        if (sampleTimeUs == -1 || presentationTimeUs < sampleTimeUs) {
            mMediaExtractor.seekTo(presentationTimeUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
        } else {
            long diffTime = presentationTimeUs - sampleTimeUs;
            if (diffTime <= (mFrameInterval / 2)) {
                // 相差半帧内不需要跳转
                return;
            } else if (diffTime > (mFrameInterval / 2) && diffTime <= mFrameInterval * 1.5) {
                // 相差约一帧，直接 advance 到下一帧
                if (mMediaExtractor.advance()) {
                    return;
                }
            } else if (diffTime > mFrameInterval * 1.5 && diffTime <= mFrameInterval * 2.5) {
                // 相差约两帧，advance 两次到下两帧
                if (mMediaExtractor.advance() && mMediaExtractor.advance()) {
                    return;
                }
            }

            // 其余情况直接 seekTo
            mMediaExtractor.seekTo(presentationTimeUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC);

        }
    }

    /**
     * Returns the number of bytes written at offset 0 of byteBuffer. It returns -1 for a null
     * buffer, for a time outside 0 to mDuration inclusive, or for a read that still fails after
     * one rebuild. Invalid arguments are logged rather than thrown.
     */
    public int fillInputBuffer(ByteBuffer byteBuffer, long presentationTimeUs) {
        String exceptionMessage;
        // 对参数合法性进行校验：buffer不能为null，且请求的时间在 video 的时长范围内
        if (byteBuffer == null) {
            exceptionMessage = "buffer is null";
        } else if (presentationTimeUs < 0 || presentationTimeUs > mDuration) {
            exceptionMessage = "request presentationTime is out of duration, presentationTime="
                + presentationTimeUs + ", videoDuration=" + mDuration;
        } else {
            int sampleSize;
            seekTo(presentationTimeUs);
            sampleSize = mMediaExtractor.readSampleData(byteBuffer, 0);
            // readSampleData returns -1 when no sample is available. A fresh extractor plus seekTo
            // starts over from the beginning of the stream, so the target can be reached again.
            if (sampleSize == -1) {
                LogUtils.error(TAG, "sampleSize=-1, createMediaExtractor again");
                try {
                    createMediaExtractor();
                    seekTo(presentationTimeUs);
                    sampleSize = mMediaExtractor.readSampleData(byteBuffer, 0);
                } catch (IOException e) {
                    // When the rebuild fails, sampleSize keeps its -1 and is returned as is.
                    LogUtils.errorWithCause(TAG, "createMediaExtractor failed", e);
                }
            }
            return sampleSize;
        }

        LogUtils.error(TAG, exceptionMessage);
        return -1;
    }

    public long getDuration() {
        return mDuration;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public String getMimeType() {
        return mMimeType;
    }

    public MediaFormat getMediaFormat() {
        return mMediaFormat;
    }

    /**
     * Reads live from the extractor, and returns -1 when no sample is currently available.
     */
    public long getSampleTime() {
        return mMediaExtractor.getSampleTime();
    }

    /**
     * The extractor must not be used after this call. The close error is swallowed so that release
     * always finishes.
     */
    public void release() {
        mMediaExtractor.release();
        if (mAssetFileDescriptor != null) {
            try {
                mAssetFileDescriptor.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }
}
