/*
 * Defines the callback pair a frame producer uses to hand over a TextureFrame or report a failure
 * with a reason string. It also holds a nested immutable snapshot of counters and rates, which
 * FrameSource.getStats returns.
 */
package media.texture;

public interface FrameListener {

    void onFrameAvailable(TextureFrame frame);
    void onFrameError(TextureFrame frame, String reason);

    class PerformanceStats {
        public final long receivedCount;
        public final long consumedCount;
        public final long droppedCount;
        public final double fps;
        /**
         * toString prints this value followed by a percent sign, so 2.5 appears as (2.5%).
         */
        public final double dropPercent;
        public final long avgBufferUs;
        public final int bufferDepth;
        public final long timestampUs;

        public PerformanceStats(long receivedCount, long consumedCount,
                                long droppedCount, double fps, double dropPercent,
                                long avgBufferUs, int bufferDepth) {
            this.receivedCount = receivedCount;
            this.consumedCount = consumedCount;
            this.droppedCount = droppedCount;
            this.fps = fps;
            this.dropPercent = dropPercent;
            this.avgBufferUs = avgBufferUs;
            this.bufferDepth = bufferDepth;
            // Stamped at construction from System.nanoTime, a monotonic clock, so it only orders
            // snapshots and is not wall time.
            this.timestampUs = System.nanoTime() / 1000;
        }

        @Override
        public String toString() {
            return String.format(
                    "PerformanceStats{received=%d, consumed=%d, dropped=%d(%.1f%%), " +
                            "fps=%.1f, avgBuffer=%dus, buffer=%d}",
                    receivedCount, consumedCount, droppedCount, dropPercent,
                    fps, avgBufferUs, bufferDepth
            );
        }
    }
}
