/*
 * Copies frames from an external OES texture into 2D textures taken from a TexturePool, so a frame
 * outlives later source updates. The constructor compiles a shader program and records a
 * full-screen quad in a VAO. allocate or initialize must then size the pool before cacheFrame is
 * allowed. cacheFrame draws the source through its transform matrix into a pooled framebuffer and
 * wraps the result in a CachedTextureFrame, which releaseFrame returns to the pool. Every call
 * issues GL commands, so the context that created these objects must be current.
 */
package media.texture;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLES30;
import android.os.Trace;
import android.util.Log;

import app.display.GlUtil;
import render.TexturePool;

public class TextureFrameCache {
    /**
     * Four corners of clip space in triangle-strip order (bottom-left, bottom-right, top-left,
     * top-right), so two triangles cover the whole viewport.
     */
    private static final float[] VERTEX_COORDS = {
            -1f, -1f,
            1f, -1f,
            -1f,  1f,
            1f,  1f,
    };

    private static final float[] TEXTURE_COORDS = {
            0f, 0f,
            1f, 0f,
            0f, 1f,
            1f, 1f,
    };

    private final TexturePool pool;
    private final int program;
    private final int aPositionLocation;
    private final int aTextureCoordLocation;
    private final int uTextureLocation;
    private final int uTextureMatrixLocation;
    private final int uTimeLocation;

    private int positionVbo = 0;
    private int texCoordVbo = 0;
    private int vao = 0;
    /**
     * Stays false until allocate runs; cacheFrame throws IllegalStateException while it is false.
     */
    private boolean initialized;

    public TextureFrameCache(int capacity, boolean preallocate) throws GlUtil.GlException {
        this.pool = new TexturePool(preallocate, capacity);

        String vertexShader = "#version 300 es\n"
                + "in vec2 aPosition;\n"
                + "in vec2 aTextureCoord;\n"
                + "out vec2 vTextureCoord;\n"
                + "void main() {\n"
                + "  gl_Position = vec4(aPosition, 0.0, 1.0);\n"
                + "  vTextureCoord = aTextureCoord;\n"
                + "}\n";

        // Applies uTextureMatrix to each interpolated coordinate before sampling; the
        // external-image extension is required because uTexture is a samplerExternalOES.
        String fragmentShader = "#version 300 es\n"
                + "#extension GL_OES_EGL_image_external_essl3 : require\n"
                + "precision highp float;\n"
                + "in vec2 vTextureCoord;\n"
                + "out vec4 fragColor;\n"
                + "uniform samplerExternalOES uTexture;\n"
                + "uniform mat4 uTextureMatrix;\n"
                + "uniform float u_time;\n"
                + "void main() {\n"
                + "  vec4 texCoord = uTextureMatrix * vec4(vTextureCoord, 0.0, 1.0);\n"
                + "  fragColor = texture(uTexture, texCoord.xy);\n"
                + "}\n";

        this.program = GlUtil.createProgram(vertexShader, fragmentShader);
        this.aPositionLocation = GLES20.glGetAttribLocation(program, "aPosition");
        this.aTextureCoordLocation = GLES20.glGetAttribLocation(program, "aTextureCoord");
        this.uTextureLocation = GLES20.glGetUniformLocation(program, "uTexture");
        this.uTextureMatrixLocation = GLES20.glGetUniformLocation(program, "uTextureMatrix");
        this.uTimeLocation = GLES20.glGetUniformLocation(program, "u_time");

        createBuffers();
        this.initialized = false;
    }

    /**
     * Uploads both coordinate arrays to static VBOs and records their attribute bindings inside
     * one VAO, so cacheFrame needs only a single VAO bind to draw.
     */
    private void createBuffers() throws GlUtil.GlException {
        try {
            int[] arr = new int[1];
            GLES30.glGenVertexArrays(1, arr, 0);
            vao = arr[0];
            // The VAO is bound before any attribute setup so the following glVertexAttribPointer
            // and glEnableVertexAttribArray calls are stored in it.
            GLES30.glBindVertexArray(vao);
            GlUtil.checkGlError("glGenVertexArrays");

            arr = new int[1];
            GLES20.glGenBuffers(1, arr, 0);
            positionVbo = arr[0];
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, positionVbo);
            // GL reads from native memory, so the floats go into a direct buffer in native byte
            // order; 8 floats at 4 bytes each give 32 bytes.
            java.nio.ByteBuffer vb = java.nio.ByteBuffer.allocateDirect(VERTEX_COORDS.length * 4);
            vb.order(java.nio.ByteOrder.nativeOrder());
            java.nio.FloatBuffer vertexData = vb.asFloatBuffer();
            vertexData.put(VERTEX_COORDS);
            vertexData.position(0);
            GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, VERTEX_COORDS.length * 4, vertexData, GLES20.GL_STATIC_DRAW);
            GlUtil.checkGlError("glBufferData position");
            // With a VBO bound, the last argument is a byte offset into it, so 0 starts at the
            // first vertex; stride 0 means tightly packed pairs.
            GLES20.glVertexAttribPointer(aPositionLocation, 2, GLES20.GL_FLOAT, false, 0, 0);
            GLES20.glEnableVertexAttribArray(aPositionLocation);
            GlUtil.checkGlError("glVertexAttribPointer position");

            arr = new int[1];
            GLES20.glGenBuffers(1, arr, 0);
            texCoordVbo = arr[0];
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, texCoordVbo);
            java.nio.ByteBuffer tb = java.nio.ByteBuffer.allocateDirect(TEXTURE_COORDS.length * 4);
            tb.order(java.nio.ByteOrder.nativeOrder());
            java.nio.FloatBuffer texCoordData = tb.asFloatBuffer();
            texCoordData.put(TEXTURE_COORDS);
            texCoordData.position(0);
            GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, TEXTURE_COORDS.length * 4, texCoordData, GLES20.GL_STATIC_DRAW);
            GlUtil.checkGlError("glBufferData texCoord");
            GLES20.glVertexAttribPointer(aTextureCoordLocation, 2, GLES20.GL_FLOAT, false, 0, 0);
            GLES20.glEnableVertexAttribArray(aTextureCoordLocation);
            GlUtil.checkGlError("glVertexAttribPointer texCoord");

            GLES30.glBindVertexArray(0);
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

            Log.i("RealTextureFrameCache", "✅ GLES31 VAO/VBO created successfully");
            Log.i("RealTextureFrameCache", "  VAO: " + vao);
            Log.i("RealTextureFrameCache", "  Position VBO: " + positionVbo);
            Log.i("RealTextureFrameCache", "  TexCoord VBO: " + texCoordVbo);
        } catch (GlUtil.GlException e) {
            Log.e("RealTextureFrameCache", "Failed to create GLES31 vertex buffers", e);
            throw e;
        }
    }

    /**
     * Returns null rather than throwing when the pool has no free texture or a GL step fails;
     * throws IllegalStateException when allocate has not run.
     */
    public CachedTextureFrame cacheFrame(SurfaceTexture surfaceTexture, int oesTextureId,
                                         float[] transformMatrix, long ptsUs) {
        if (!initialized) {
            throw new IllegalStateException("Cache not initialized");
        }

        TexturePool.PooledTexture pooled = null;
        // The trace section is only closed once it has actually been opened
        boolean traceStarted = false;
        try {
            try {
                // An IllegalStateException from acquire is read as a full pool and ends the call
                // with null; no texture was taken, so nothing is returned to the pool.
                pooled = pool.acquire();
            } catch (IllegalStateException e) {
                Log.w("RealTextureFrameCache", "Texture pool full, cannot cache frame: " + e.getMessage());
                return null;
            }

            Trace.beginSection("cacheFrame");
            traceStarted = true;

            // Renders at the pooled texture's size, not the source's, so the quad stretches the
            // source to fit that size.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, pooled.framebuffer);
            GLES20.glViewport(0, 0, pooled.width, pooled.height);

            // The absolute sine of wall-clock seconds stays within 0..1 and repeats every π
            // seconds; it sets the clear colour's blue channel and the u_time uniform.
            float blueValue = Math.abs((float) Math.sin(System.currentTimeMillis() / 1000.0));
            GLES20.glClearColor(0.0f, 0.0f, blueValue, 1.0f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

            GLES20.glUseProgram(program);
            GlUtil.checkGlError("glUseProgram");

            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, oesTextureId);
            GLES20.glUniform1i(uTextureLocation, 0);
            // Unbinding any sampler object from unit 0 makes the draw use the texture's own
            // filtering and wrap parameters.
            GLES30.glBindSampler(0, 0);
            GlUtil.checkGlError("glBindTexture external");

            // Reads 16 floats from transformMatrix starting at index 0.
            GLES20.glUniformMatrix4fv(uTextureMatrixLocation, 1, false, transformMatrix, 0);
            GlUtil.checkGlError("glUniformMatrix4fv");

            GLES20.glUniform1f(uTimeLocation, blueValue);

            GLES30.glBindVertexArray(vao);
            GlUtil.checkGlError("glBindVertexArray");

            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            GlUtil.checkGlError("glDrawArrays");

            GLES30.glBindVertexArray(0);

            GlUtil.checkGlError("cacheFrame");

            // The frame keeps its pooled entry so releaseFrame can return it; the TextureFrame
            // constructor clones transformMatrix and leaves surfaceTexture null.
            CachedTextureFrame frame = new CachedTextureFrame(
                    pooled.texture,
                    pooled.framebuffer,
                    pooled.width,
                    pooled.height,
                    ptsUs,
                    transformMatrix,
                    pooled
            );

            return frame;
        } catch (Exception e) {
            Log.e("RealTextureFrameCache", "Failed to cache frame", e);
            // On failure after acquire, the texture goes back to the pool so an error does not
            // hold a pool slot; a failing release is logged and the call still yields null.
            if (pooled != null) {
                try {
                    pool.release(pooled);
                } catch (Exception releaseError) {
                    Log.e("RealTextureFrameCache", "Failed to release texture after error", releaseError);
                }
            }
            return null;
        } finally {
            if (traceStarted) {
                Trace.endSection();
            }
        }
    }

    /**
     * Forwards to pool.trimIdle() and returns its result.
     */
    public int getCapacity() {
        return pool.trimIdle();
    }

    public int countSince(long timeUs) throws GlUtil.GlException {
        return pool.trimIdleOlderThan(timeUs);
    }

    /**
     * Sizes the pool to width by height and sets initialized, which cacheFrame requires;
     * initialize calls this same method.
     */
    public void allocate(int width, int height) {
        pool.configure(width, height);
        initialized = true;
    }

    public void initialize(int width, int height) {
        allocate(width, height);
    }

    /**
     * Deletes the program, both VBOs and the VAO, zeroing each buffer and VAO handle so a repeat
     * call skips them, then frees the whole pool through releaseAll.
     */
    public void release() {
        if (program != 0) {
            GlUtil.deleteProgram(program);
        }
        if (positionVbo != 0) {
            GLES20.glDeleteBuffers(1, new int[]{positionVbo}, 0);
            positionVbo = 0;
        }
        if (texCoordVbo != 0) {
            GLES20.glDeleteBuffers(1, new int[]{texCoordVbo}, 0);
            texCoordVbo = 0;
        }
        if (vao != 0) {
            GLES30.glDeleteVertexArrays(1, new int[]{vao}, 0);
            vao = 0;
        }
        Log.i("RealTextureFrameCache", "✅ GLES31 VAO/VBO released");

        pool.releaseAll();
    }

    /**
     * Returns the frame's pooled texture and marks the frame released; a frame with no pooled
     * entry is left unchanged.
     */
    public void releaseFrame(CachedTextureFrame frame) {
        TexturePool.PooledTexture pooledTexture = frame.pooledTexture;
        if (pooledTexture != null) {
            pool.release(pooledTexture);
            frame.markReleased();
        }
    }

    /**
     * A TextureFrame whose textureId is the pooled 2D texture, carrying the framebuffer it was
     * drawn through; its surfaceTexture is always null.
     */
    public static class CachedTextureFrame extends TextureFrame {
        public final int fbo;
        /**
         * Package-private, so only code in media.texture can reach the pool entry behind a frame.
         */
        final TexturePool.PooledTexture pooledTexture;

        public CachedTextureFrame(int textureId, int fbo, int width, int height,
                                  long ptsUs, float[] transformMatrix, TexturePool.PooledTexture pooledTexture) {
            super(textureId, width, height, ptsUs, transformMatrix, null);
            this.fbo = fbo;
            this.pooledTexture = pooledTexture;
        }

        @Override
        public String toString() {
            return String.format(
                    "CachedTextureFrame{tex=%d, fbo=%d, %dx%d, pts=%d, released=%s}",
                    textureId, fbo, width, height, ptsUs, isReleased()
            );
        }
    }
}
