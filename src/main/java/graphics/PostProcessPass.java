package graphics;

import android.opengl.GLES20;

import gl.buffer.UnindexedMesh;
import gl.buffer.VertexAttribute;
import lifecycle.Disposable;
import shader.ShaderProgram;

/**
 * Draws one full-screen quad (a_position in -1..1, a_texCoord0 in 0..1) with the shader given, as
 * the last step of an off-screen pass. With [dither] on, GL dithering is on while it draws.
 */
public class PostProcessPass implements Disposable {
    private static final float[] QUAD = {
            -1f, -1f, 0f, 0f, 0f,
            1f, -1f, 0f, 1f, 0f,
            -1f, 1f, 0f, 0f, 1f,
            1f, 1f, 0f, 1f, 1f,
    };

    private final UnindexedMesh quad;
    private final boolean dither;

    public PostProcessPass(boolean isStatic, boolean dither) {
        this.dither = dither;
        quad = new UnindexedMesh(4, new VertexAttribute[]{VertexAttribute.position(), VertexAttribute.texCoords(0)});
        quad.setVertices(QUAD, 0, QUAD.length);
    }

    public void render(ShaderProgram shader) {
        if (dither) {
            GLES20.glEnable(GLES20.GL_DITHER);
        } else {
            GLES20.glDisable(GLES20.GL_DITHER);
        }
        quad.bind(shader);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        quad.unbind(shader);
    }

    @Override
    public void dispose() {
        quad.dispose();
    }
}
