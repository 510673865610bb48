// Stand-in for the maker's animated WebP decoder (com.oplus.webp.decoder.WebpDrawable): plays the frames that
// StreamWebpDecoder decodes (one delay each) in a loop, on its own main-thread handler.
package com.oplus.webp.decoder;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.vectordrawable.graphics.drawable.Animatable2Compat;

import java.util.ArrayList;
import java.util.List;

public class WebpDrawable extends Drawable implements Animatable2Compat {
    private final List<Bitmap> frames;
    private final int frameDelayMs;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final List<AnimationCallback> callbacks = new ArrayList<>();
    private WebpFrameLoader.EveryFrameListener everyFrameListener;
    private int frameIndex;
    private int loopCount;
    private int loopsPlayed;
    private float playSpeed = 1f;
    private boolean running;
    private boolean recycled;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable nextFrame = this::advance;

    public WebpDrawable(List<Bitmap> frames, int frameDelayMs) {
        this.frames = frames;
        this.frameDelayMs = frameDelayMs;
    }

    public List<Bitmap> getFrames() {
        return frames;
    }

    public int getFrameDelay() {
        return frameDelayMs;
    }

    public Bitmap getFirstFrame() {
        return frames.get(0);
    }

    public int getFrameCount() {
        return frames.size();
    }

    public int getFrameIndex() {
        return frameIndex;
    }

    public boolean isRecycled() {
        return recycled;
    }

    public void recycle() {
        stop();
        recycled = true;
    }

    public void setLoopCount(int loopCount) {
        this.loopCount = loopCount;
    }

    public void setPlaySpeed(float playSpeed) {
        this.playSpeed = playSpeed;
    }

    public void setEveryFrameListener(WebpFrameLoader.EveryFrameListener listener) {
        everyFrameListener = listener;
    }

    /** Plays on from the shown frame, or from the first one; false once the frames are recycled. */
    public boolean startRun(boolean fromCurrentFrame) {
        if (recycled) {
            return false;
        }
        start(fromCurrentFrame ? frameIndex : 0);
        return true;
    }

    public void start(int startFrameIndex) {
        frameIndex = Math.max(0, Math.min(startFrameIndex, frames.size() - 1));
        loopsPlayed = 0;
        start();
    }

    @Override
    public void start() {
        if (running || recycled) {
            return;
        }
        running = true;
        for (AnimationCallback callback : new ArrayList<>(callbacks)) {
            callback.onAnimationStart(this);
        }
        scheduleNext();
    }

    @Override
    public void stop() {
        running = false;
        handler.removeCallbacks(nextFrame);
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    private void scheduleNext() {
        handler.postAtTime(nextFrame, SystemClock.uptimeMillis() + (long) (frameDelayMs / Math.max(playSpeed, 0.01f)));
    }

    private void advance() {
        if (!running) {
            return;
        }
        if (frameIndex == frames.size() - 1 && loopCount > 0 && ++loopsPlayed >= loopCount) {
            running = false;
            for (AnimationCallback callback : new ArrayList<>(callbacks)) {
                callback.onAnimationEnd(this);
            }
            return;
        }
        frameIndex = (frameIndex + 1) % frames.size();
        invalidateSelf();
        if (everyFrameListener != null) {
            everyFrameListener.onFrameReady();
        }
        scheduleNext();
    }

    @Override
    public void draw(Canvas canvas) {
        if (!recycled) {
            canvas.drawBitmap(frames.get(frameIndex), null, getBounds(), paint);
        }
    }

    @Override
    public int getIntrinsicWidth() {
        return frames.get(0).getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return frames.get(0).getHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void registerAnimationCallback(AnimationCallback callback) {
        callbacks.add(callback);
    }

    @Override
    public boolean unregisterAnimationCallback(AnimationCallback callback) {
        return callbacks.remove(callback);
    }

    @Override
    public void clearAnimationCallbacks() {
        callbacks.clear();
    }
}
