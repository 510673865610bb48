package app.sky;

import android.opengl.GLES20;

import app.graphics.math.Vector3;
import gl.buffer.Mesh;
import shader.ShaderProgram;
import gl.buffer.VertexAttribute;

public class ShootingStarTail extends Mesh {
    ShootingStarTail(Vector3 vector3, float f) {
        // Two vertices of four floats each: position xyz followed by a_alpha.
        super(true, 8, VertexAttribute.position(), new VertexAttribute(1, "a_alpha"));

        float[] fArr = new float[8];
        fArr[0] = vector3.x;
        fArr[1] = vector3.y;
        fArr[2] = vector3.z;
        // The starting vertex is drawn at alpha 0.4 and the far end at 0, so the line fades out.
        fArr[3] = 0.4f;

        // TAIL_OFFSET is unit length, so the second vertex lies exactly f units opposite it.
        Vector3 addComponents =
                vector3.copy().addComponents(
                        -TAIL_OFFSET.x * f,
                        -TAIL_OFFSET.y * f,
                        -TAIL_OFFSET.z * f);

        fArr[4] = addComponents.x;
        fArr[5] = addComponents.y;
        fArr[6] = addComponents.z;
        fArr[7] = 0.0f;

        setVertices(fArr, 0, 8);
    }

    public void render(ShaderProgram shaderProgram) {
        bind(shaderProgram);
        // Mode 1 is GL_LINES, drawing the single segment.
        GLES20.glDrawArrays(1, 0, 2);
        unbind(shaderProgram);
    }

    static final Vector3 TAIL_OFFSET = new Vector3(-1.0f, -0.35f, 0.0f).normalize();
}
