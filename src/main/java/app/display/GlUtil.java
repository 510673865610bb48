/*
 * Wraps the GLES 2.0 calls the frame pipeline repeats: checking errors, building shader programs,
 * making 2D and external textures and framebuffers, and drawing a texture over the whole surface.
 * Each method must run on a thread with a current EGL context, and the ids it returns belong to
 * that context. Failures surface as GlException carrying the GL error code or the shader or link
 * log. SimpleRenderProgram has to be initialized before it draws and released on the same context.
 */
package app.display;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * GL helpers of the frame pipeline (BufferedFrameRenderer, TextureFrameCache, TexturePool).
 */
public final class GlUtil {
    private GlUtil() {
    }

    /** A GL call reported an error. */
    public static class GlException extends Exception {
        public GlException(String message) {
            super(message);
        }
    }

    /**
     * glGetError returns and clears one error flag, which may come from any call since the last
     * check, not only op; for example GL_INVALID_VALUE, 0x501, gives "op: glError 0x501".
     */
    public static void checkGlError(String op) throws GlException {
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            throw new GlException(op + ": glError 0x" + Integer.toHexString(error));
        }
    }

    /**
     * A failed compile deletes the shader before throwing, so the caller holds no id, and the
     * message carries the driver's info log.
     */
    private static int compileShader(int type, String source) throws GlException {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0) {
            String log = GLES20.glGetShaderInfoLog(shader);
            GLES20.glDeleteShader(shader);
            throw new GlException("compile shader: " + log);
        }
        return shader;
    }

    public static int createProgram(String vertexShader, String fragmentShader) throws GlException {
        int vertex = compileShader(GLES20.GL_VERTEX_SHADER, vertexShader);
        int fragment = compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader);
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertex);
        GLES20.glAttachShader(program, fragment);
        GLES20.glLinkProgram(program);
        // Linked shaders can be deleted at once; GL only flags them and frees them together with
        // the program.
        GLES20.glDeleteShader(vertex);
        GLES20.glDeleteShader(fragment);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        // A failed link deletes the program, so the exception leaves no program id behind.
        if (status[0] == 0) {
            String log = GLES20.glGetProgramInfoLog(program);
            GLES20.glDeleteProgram(program);
            throw new GlException("link program: " + log);
        }
        return program;
    }

    public static void deleteProgram(int program) {
        GLES20.glDeleteProgram(program);
    }

    /** A width x height RGBA texture; with lazyAllocation its storage is left for the first draw. */
    public static int createTexture2D(int width, int height, boolean lazyAllocation) throws GlException {
        int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, ids[0]);
        // Linear filtering and edge clamping; clamping with no mipmaps also lets GLES 2.0 sample
        // textures whose sides are not powers of two, such as 1080 x 2340.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        // Null data reserves width x height RGBA storage without filling it, so contents are
        // undefined until drawn; 1080 x 2340 takes 1080 * 2340 * 4 = 10,108,800 bytes.
        if (!lazyAllocation) {
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                    GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        }
        checkGlError("createTexture2D");
        // The new texture is left bound to GL_TEXTURE_2D of the active unit.
        return ids[0];
    }

    public static int createFramebuffer(int texture) throws GlException {
        int[] ids = new int[1];
        GLES20.glGenFramebuffers(1, ids, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, ids[0]);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, texture, 0);
        // The default framebuffer is bound again before returning, so a caller that wants to draw
        // into the new one must bind it itself.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        checkGlError("createFramebuffer");
        return ids[0];
    }

    public static void deleteTexture(int texture) {
        // GL ignores 0 and names that are not textures, so deleting an unset id does nothing.
        GLES20.glDeleteTextures(1, new int[]{texture}, 0);
    }

    public static void deleteFramebuffer(int framebuffer) {
        GLES20.glDeleteFramebuffers(1, new int[]{framebuffer}, 0);
    }

    /** A texture that a SurfaceTexture fills (GL_TEXTURE_EXTERNAL_OES). */
    public static int createExternalTexture() {
        int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        // External textures accept only linear or nearest filters and clamp-to-edge wrap, which
        // these settings keep; the SurfaceTexture supplies the image, so no storage is allocated
        // here.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, ids[0]);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        return ids[0];
    }

    /** Draws a 2D texture over the whole current surface. */
    public static void renderTextureToCurrentSurface(SimpleRenderProgram program, int textureId, int width,
            int height, long presentationTimeNs) throws GlException {
        // The viewport spans the whole width x height, and the clear uses whichever clear colour
        // was set last.
        GLES20.glViewport(0, 0, width, height);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        program.draw(textureId);
        checkGlError("renderTextureToCurrentSurface");
    }

    /** Draws a 2D texture on a full-screen quad. */
    public static class SimpleRenderProgram {
        /**
         * The vertex shader passes each corner's position and texture coordinate on; the fragment
         * shader samples the texture at the interpolated coordinate.
         */
        private static final String VERTEX = "attribute vec4 aPosition;\nattribute vec2 aTexCoord;\n"
                + "varying vec2 vTexCoord;\nvoid main() {\n  gl_Position = aPosition;\n  vTexCoord = aTexCoord;\n}\n";
        private static final String FRAGMENT = "precision mediump float;\nvarying vec2 vTexCoord;\n"
                + "uniform sampler2D uTexture;\nvoid main() {\n  gl_FragColor = texture2D(uTexture, vTexCoord);\n}\n";
        /**
         * Four vertices of x, y, u, v: (-1,-1) with (0,0), (1,-1) with (1,0), (-1,1) with (0,1),
         * (1,1) with (1,1); as a triangle strip they cover clip space from corner to corner.
         */
        private static final float[] QUAD = {-1f, -1f, 0f, 0f, 1f, -1f, 1f, 0f, -1f, 1f, 0f, 1f, 1f, 1f, 1f, 1f};

        private int program;
        private FloatBuffer vertices;

        public void initialize() throws GlException {
            program = createProgram(VERTEX, FRAGMENT);
            // GL reads vertex data from native memory, so the buffer is direct and in native byte
            // order: 16 floats x 4 bytes = 64 bytes, rewound to 0 after the put.
            vertices = ByteBuffer.allocateDirect(QUAD.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            vertices.put(QUAD).position(0);
        }

        void draw(int textureId) {
            GLES20.glUseProgram(program);
            // Locations are looked up on every draw, so initialize must have run on this context
            // first.
            int position = GLES20.glGetAttribLocation(program, "aPosition");
            int texCoord = GLES20.glGetAttribLocation(program, "aTexCoord");
            vertices.position(0);
            // A stride of 16 bytes is one vertex of four floats; positions start at float 0 and
            // texture coordinates at float 2, which position(2) selects. aPosition is a vec4 fed
            // two components, so GL fills in z = 0 and w = 1.
            GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 16, vertices);
            GLES20.glEnableVertexAttribArray(position);
            vertices.position(2);
            GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 16, vertices);
            GLES20.glEnableVertexAttribArray(texCoord);
            // The texture goes to unit 0 and the sampler is set to 0 to match.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
            GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "uTexture"), 0);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        }

        public void release() {
            // Setting program to 0 makes a second release do nothing.
            if (program != 0) {
                GLES20.glDeleteProgram(program);
                program = 0;
            }
        }
    }
}
