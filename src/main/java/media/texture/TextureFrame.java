package media.texture;

import android.graphics.SurfaceTexture;

public class TextureFrame {
    public int textureId;
    public int width;
    public int height;
    public long ptsUs;
    public long arrivalUs;
    public float[] transformMatrix;
    public SurfaceTexture surfaceTexture; // null for cached frames
    public boolean released;

    /**
     *
     * @param textureId OpenGL texture ID
     * @param width Frame width in pixels
     * @param height Frame height in pixels
     * @param ptsUs Presentation timestamp in microseconds
     * @param transformMatrix 4x4 transformation matrix (identity if null)
     * @param surfaceTexture Source SurfaceTexture (null for cached frames)
     */
    public TextureFrame(int textureId, int width, int height,
                             long ptsUs, float[] transformMatrix,
                             SurfaceTexture surfaceTexture) {
        this.textureId = textureId;
        this.width = width;
        this.height = height;
        this.ptsUs = ptsUs;
        // Arrival uses the monotonic nanoTime clock. getAgeUs measures against the same clock,
        // independent of ptsUs.
        this.arrivalUs = System.nanoTime() / 1000;
        // Cloned so later changes to the caller's array do not alter this frame; null becomes a
        // fresh identity matrix.
        this.transformMatrix = transformMatrix != null
                ? transformMatrix.clone()
                : identityMatrix();
        this.surfaceTexture = surfaceTexture;
        this.released = false;
    }

    private static float[] identityMatrix() {
        return new float[]{
                1f, 0f, 0f, 0f,
                0f, 1f, 0f, 0f,
                0f, 0f, 1f, 0f,
                0f, 0f, 0f, 1f
        };
    }

    public long getAgeUs() {
        return (System.nanoTime() / 1000) - arrivalUs;
    }

    public boolean isReleased() {
        return released;
    }
    public void markReleased() {
        this.released = true;
    }

    /**
     * Equality uses only textureId and ptsUs. The getClass check keeps a TextureFrame from ever
     * equaling a CachedTextureFrame.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TextureFrame that = (TextureFrame) o;
        return textureId == that.textureId && ptsUs == that.ptsUs;
    }

    /**
     * Folds the 64-bit pts into an int the same way Long.hashCode does. Changing these public
     * fields after insertion breaks hashed lookups.
     */
    @Override
    public int hashCode() {
        return 31 * textureId + (int)(ptsUs ^ (ptsUs >>> 32));
    }

    @Override
    public String toString() {
        return String.format(
                "TextureFrame{id=%d, %dx%d, pts=%d, arrival=%d, released=%s}",
                textureId, width, height, ptsUs, arrivalUs, released
        );
    }
}
