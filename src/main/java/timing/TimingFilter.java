package timing;

import media.texture.TextureFrameCache;

/**
 * Drops a decoded frame whose timestamp does not move on by at least half a frame at frameRate
 * from the last frame let through (a repeat or an out-of-order frame).
 */
public class TimingFilter {
    private final long minStepUs;
    private long lastPtsUs = Long.MIN_VALUE;

    public TimingFilter(float frameRate) {
        minStepUs = frameRate > 0 ? (long) (1_000_000L / frameRate / 2) : 0;
    }

    public boolean shouldDropFrame(TextureFrameCache.CachedTextureFrame frame, long receivedTimeUs) {
        if (lastPtsUs != Long.MIN_VALUE && frame.ptsUs - lastPtsUs < minStepUs) {
            return true;
        }
        lastPtsUs = frame.ptsUs;
        return false;
    }
}
