package gl.buffer;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

import lifecycle.Disposable;
import shader.ShaderProgram;

/**
 * Interleaved float vertices in a GL buffer. bind(shader) points each attribute at the shader's
 * attribute of the same name; attributes the shader lacks are skipped.
 */
public abstract class Mesh2 implements Disposable {
    private final VertexAttribute[] attributes;
    private final int usage;
    private final int stride;
    private final int[] buffer = new int[1];
    private int vertexCount;

    protected Mesh2(boolean isStatic, VertexAttribute... attributes) {
        this.attributes = attributes;
        this.usage = isStatic ? GLES20.GL_STATIC_DRAW : GLES20.GL_DYNAMIC_DRAW;
        int components = 0;
        for (VertexAttribute a : attributes) {
            components += a.numComponents;
        }
        this.stride = components * 4;
        GLES20.glGenBuffers(1, buffer, 0);
    }

    /** Replaces the buffer's content with [count] floats of [vertices] from [offset]. */
    public void setVertices(float[] vertices, int offset, int count) {
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, buffer[0]);
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, count * 4, FloatBuffer.wrap(vertices, offset, count), usage);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        vertexCount = count * 4 / stride;
    }

    /** Vertices given to the last setVertices. */
    public int getVertexCount() {
        return vertexCount;
    }

    /** Writes [count] floats of [source] from [sourceOffset] at float [targetOffset] of the buffer. */
    public void updateVertices(int targetOffset, float[] source, int sourceOffset, int count) {
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, buffer[0]);
        GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, targetOffset * 4, count * 4, FloatBuffer.wrap(source, sourceOffset, count));
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }

    public void bind(ShaderProgram shader) {
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, buffer[0]);
        int offset = 0;
        for (VertexAttribute a : attributes) {
            int location = shader.getAttributeLocation(a.alias);
            if (location >= 0) {
                GLES20.glEnableVertexAttribArray(location);
                GLES20.glVertexAttribPointer(location, a.numComponents, GLES20.GL_FLOAT, false, stride, offset);
            }
            offset += a.numComponents * 4;
        }
    }

    public void unbind(ShaderProgram shader) {
        for (VertexAttribute a : attributes) {
            int location = shader.getAttributeLocation(a.alias);
            if (location >= 0) {
                GLES20.glDisableVertexAttribArray(location);
            }
        }
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }

    @Override
    public void dispose() {
        GLES20.glDeleteBuffers(1, buffer, 0);
    }
}
