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
        // Mode 0 is GL_POINTS, drawing one point per star.
        GLES20.glDrawArrays(0, 0, getVertexCount());
        unbind(shaderProgram);
    }

    private float[] generateStars(int starCount) {
        // Seven floats per star in attribute order: xyz, a_size, a_alpha, a_start, a_interval.
        float[] fArr = new float[starCount * 7];
        int i = 0;
        for (int i2 = 0; i2 < starCount; i2++) {
            Vector2 vector2;
            // Rejection sampling draws points in the square and keeps only those inside the
            // radius-2.4 disc, giving uniform coverage of the disc. About 79% of draws are kept.
            do {
                vector2 =
                        new Vector2(
                                MathUtils.random(-2.4f, 2.4f),
                                MathUtils.random(-2.4f, 2.4f));
            } while (vector2.length() > 2.4f);

            fArr[i] = vector2.x;
            fArr[i + 1] = vector2.y;
            fArr[i + 2] = 0.0f;
            fArr[i + 3] = MathUtils.random(6.0f, 16.0f);
            fArr[i + 4] = MathUtils.random(0.0f, 0.7f);
            // The start offset is drawn below the star's own interval, so it stays within one
            // cycle. For example, an interval of 10 gives a start in [0, 10).
            float random = MathUtils.random(8.0f, 12.0f);
            fArr[i + 5] = MathUtils.random(0.0f, random);
            fArr[i + 6] = random;
            i += 7;
        }
        return fArr;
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

        float[] generateStars = generateStars(starCount);
        setVertices(generateStars, 0, generateStars.length);
    }
}
