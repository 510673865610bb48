package app.surface;

import player.Loader;

/**
 * Host that manages SurfaceTexture resources and runs queued tasks.
 */
public interface SurfaceHost extends Loader {
    /**
     * Releases a SurfaceTexture resource.
     *
     * @param surfaceId Unique identifier of the surface
     * @param flags     Extra option value, 0 by default
     */
    void releaseSurfaceTexture(String surfaceId, int flags);

    /**
     * Enqueues a task to be executed.
     *
     * @param task Runnable to execute
     */
    void queueEvent(Runnable task);

    /**
     * Sets a frame listener for a SurfaceTexture.
     *
     * @param surfaceId Unique identifier of the surface
     * @param listener  Callback for frame update events
     * @param flags     Extra option value, 0 by default
     */
    void setSurfaceTextureFrameListener(
            String surfaceId,
            SurfaceFrameListener listener,
            int flags
    );

    /**
     * Posts a task to be executed.
     *
     * @param task Runnable to execute
     */
    void post(Runnable task);

    /**
     * Default implementations for SurfaceHost interface methods
     */
    final class DefaultImpls {
        /**
         * Default implementation handling optional parameters for releaseSurfaceTexture
         */
        public static void releaseSurfaceTexture(
                SurfaceHost $this,
                String surfaceId,
                int flags,
                int mask,
                Object buffer
        ) {
            // A non-null trailing buffer marks a super call with default arguments, which this
            // bridge rejects instead of ignoring.
            if (buffer != null) {
                throw new UnsupportedOperationException(
                        "Super calls with default arguments not supported in this target, function: releaseSurfaceTexture"
                );
            }
            // Each mask bit stands for one parameter position. Bit 2 is flags, the second
            // parameter, so the caller's flags are replaced by 0. For example, mask 2 with flags 7
            // passes 0.
            if ((mask & 2) != 0) {
                flags = 0; // Default flags to 0 if mask indicates
            }
            // Every path that does not throw forwards to the two-argument method.
            $this.releaseSurfaceTexture(surfaceId, flags);
        }

        /**
         * Default implementation handling optional parameters for setSurfaceTextureFrameListener
         */
        public static void setSurfaceTextureFrameListener(
                SurfaceHost $this,
                String surfaceId,
                SurfaceFrameListener listener,
                int flags,
                int mask,
                Object buffer
        ) {
            if (buffer != null) {
                throw new UnsupportedOperationException(
                        "Super calls with default arguments not supported in this target, function: setSurfaceTextureFrameListener"
                );
            }
            // Flags is the third parameter here, so bit 4 rather than bit 2 selects the default of
            // 0.
            if ((mask & 4) != 0) {
                flags = 0; // Default flags to 0 if mask indicates
            }
            $this.setSurfaceTextureFrameListener(surfaceId, listener, flags);
        }
    }
}
