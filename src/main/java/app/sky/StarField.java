/*
 * Builds a point mesh of randomly placed stars once, in the constructor, and draws one GL point
 * per star. Each vertex carries a position, size, alpha, start and interval, and the shader
 * receives them as per-vertex attributes.
 */
package app.sky;

import android.opengl.GLES20;

import app.graphics.math.MathUtils;
import app.graphics.math.Vector2;
import gl.buffer.Mesh;
import shader.ShaderProgram;
import gl.buffer.VertexAttribute;

public class StarField extends Mesh {
    public void render(ShaderProgram shaderProgram) {
        bind(shaderProgram);
        // Draws one point per star.
        GLES20.glDrawArrays(GLES20.GL_POINTS, 0, getVertexCount());
        unbind(shaderProgram);
    }

    private float[] generateStars(int starCount) {
        // Each star takes seven floats: x, y, z, size, alpha, start, interval, in the same order
        // as the attributes passed to super.
        float[] vertices = new float[starCount * 7];
        int offset = 0;
        for (int star = 0; star < starCount; star++) {
            Vector2 point;
            // Points are drawn from a 4.8-wide square and redrawn until they fall inside the disc
            // of radius 2.4, so no star lands in the square's corners.
            do {
                point =
                        new Vector2(
                                MathUtils.random(-2.4f, 2.4f),
                                MathUtils.random(-2.4f, 2.4f));
            } while (point.length() > 2.4f);

            vertices[offset] = point.x;
            vertices[offset + 1] = point.y;
            vertices[offset + 2] = 0.0f;
            vertices[offset + 3] = MathUtils.random(6.0f, 16.0f);
            vertices[offset + 4] = MathUtils.random(0.0f, 0.7f);
            float interval = MathUtils.random(8.0f, 12.0f);
            // The start value lies inside the star's own interval; for example, an interval of 10
            // gives a start between 0 and 10.
            vertices[offset + 5] = MathUtils.random(0.0f, interval);
            vertices[offset + 6] = interval;
            offset += 7;
        }
        return vertices;
    }

    public StarField(int starCount) {
        super(
                true,
                starCount,
                VertexAttribute.position(),
                new VertexAttribute(1, "a_size"),
                new VertexAttribute(1, "a_alpha"),
                new VertexAttribute(1, "a_start"),
                new VertexAttribute(1, "a_interval"));

        float[] vertices = generateStars(starCount);
        setVertices(vertices, 0, vertices.length);
    }
}
