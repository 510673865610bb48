/*
 * Holds a single two-vertex line mesh. Its a_alpha value is 0.4 at the given start point and 0 at
 * the end point, which lies length units back along TAIL_OFFSET.
 */
package app.sky;

import android.opengl.GLES20;

import app.graphics.math.Vector3;
import gl.buffer.Mesh;
import shader.ShaderProgram;
import gl.buffer.VertexAttribute;

public class ShootingStarTail extends Mesh {
    ShootingStarTail(Vector3 start, float length) {
        super(true, 8, VertexAttribute.position(), new VertexAttribute(1, "a_alpha"));

        // Each vertex is x, y, z, alpha, in the same order as the position and a_alpha attributes,
        // so 8 floats hold both vertices.
        float[] vertices = new float[8];
        vertices[0] = start.x;
        vertices[1] = start.y;
        vertices[2] = start.z;
        vertices[3] = 0.4f;

        // TAIL_OFFSET is unit length, so the second vertex lies exactly length units opposite it.
        Vector3 end =
                start.copy().addComponents(
                        -TAIL_OFFSET.x * length,
                        -TAIL_OFFSET.y * length,
                        -TAIL_OFFSET.z * length);

        vertices[4] = end.x;
        vertices[5] = end.y;
        vertices[6] = end.z;
        vertices[7] = 0.0f;

        setVertices(vertices, 0, 8);
    }

    public void render(ShaderProgram shaderProgram) {
        bind(shaderProgram);
        // Draws the single segment.
        GLES20.glDrawArrays(GLES20.GL_LINES, 0, 2);
        unbind(shaderProgram);
    }

    /**
     * Normalized, this is about (-0.944, -0.330, 0); with length 0.6, the end point is the start
     * plus about (0.566, 0.198, 0).
     */
    static final Vector3 TAIL_OFFSET = new Vector3(-1.0f, -0.35f, 0.0f).normalize();
}
