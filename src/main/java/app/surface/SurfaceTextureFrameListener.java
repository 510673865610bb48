package app.surface;

/**
 * Told of each frame that reaches an engine's surface texture.
 */
public interface SurfaceTextureFrameListener {
    void onFrame();
}
