/*
 * Declares the contract for a frame producer. A listener receives frames, a SurfaceCallback learns
 * when the output Surface is ready or fails, and a builder collects options such as pacing mode,
 * buffer size, timeout and caching before build.
 */
package media.texture;

import android.view.Surface;
import android.view.TextureView;

import texture.sync.FrameSync;

public interface FrameSource {

    void setListener(FrameListener listener);

    void start();

    FrameListener.PerformanceStats getStats();

    FrameSync.Statistics getOutputChannel();
    void setCallback(SurfaceCallback callback);
    void setVideoTextureView(TextureView video);
    void release();

    interface SurfaceCallback {
        void onSurfaceReady(Surface surface);
        void onError(Exception error);
    }

    interface FrameSourceBuilder {
        FrameSourceBuilder setDropLate(boolean dropLate);
        FrameSourceBuilder setAutoStart(boolean autoStart);
        FrameSourceBuilder setPacingMode(PacingMode mode);
        FrameSourceBuilder setLabel(String label);
        FrameSourceBuilder setBufferSize(int size);
        FrameSourceBuilder setTimeoutMs(long timeoutMs);
        FrameSourceBuilder setCacheEnabled(boolean enabled);
        FrameSource build();
    }

    enum PacingMode {
        VSYNC_ALIGNED,
        FIXED_RATE,
        ADAPTIVE
    }

    /**
     * Each profile fixes a buffer depth, exposed through the public depth field: LOW_LATENCY 4,
     * BALANCED 8, SMOOTH 16.
     */
    enum BufferProfile {
        LOW_LATENCY(4),
        BALANCED(8),
        SMOOTH(16);
        public final int depth;
        BufferProfile(int depth) { this.depth = depth; }
    }
}
