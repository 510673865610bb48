package gl.buffer;

import android.opengl.GLES20;

import java.nio.ShortBuffer;

import shader.ShaderProgram;

/** A vertex mesh, optionally with a GL index buffer that render draws from. */
public class Mesh extends Mesh2 {
    /** How the vertices are kept; only GL buffer objects are used here. */
    public enum VertexDataType {
        VertexBufferObject
    }

    private final int[] indexBuffer = new int[1];

    public Mesh(boolean isStatic, int maxVertices, VertexAttribute... attributes) {
        super(isStatic, attributes);
    }

    public Mesh(VertexDataType type, boolean isStatic, int maxVertices, int maxIndices, VertexAttribute... attributes) {
        super(isStatic, attributes);
        GLES20.glGenBuffers(1, indexBuffer, 0);
    }

    public void setIndices(short[] indices, int offset, int count) {
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBuffer[0]);
        GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, count * 2, ShortBuffer.wrap(indices, offset, count), GLES20.GL_DYNAMIC_DRAW);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
    }

    /** Draws [count] indices (or vertices, when there is no index buffer) from [offset] as [primitiveType] with [shader]. */
    public void render(ShaderProgram shader, int primitiveType, int offset, int count) {
        bind(shader);
        if (indexBuffer[0] == 0) {
            GLES20.glDrawArrays(primitiveType, offset, count);
            unbind(shader);
            return;
        }
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBuffer[0]);
        GLES20.glDrawElements(primitiveType, count, GLES20.GL_UNSIGNED_SHORT, offset * 2);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
        unbind(shader);
    }

    @Override
    public void dispose() {
        super.dispose();
        GLES20.glDeleteBuffers(1, indexBuffer, 0);
    }
}
