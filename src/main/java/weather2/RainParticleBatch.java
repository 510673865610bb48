/*
 * Keeps a fixed-capacity ring of rain particles, stored as 11 floats each in an array mirrored
 * into a mesh, and draws them as GL points. add writes the next slot, wraps to slot 0 after the
 * last one, and uploads only that particle's 11 floats. count grows to capacity and then stays
 * there, so once the ring is full each add replaces the oldest particle.
 */
package weather2;

import android.opengl.GLES20;

import lifecycle.Disposable;
import gl.buffer.Mesh;
import shader.ShaderProgram;
import gl.buffer.VertexAttribute;
import app.graphics.math.MathUtils;
import app.graphics.math.Vector2;
import app.graphics.math.Vector3;

public class RainParticleBatch implements Disposable {

    private final Mesh mesh;
    private final float[] vertices;
    private final int capacity;
    private int count;
    private int writeIndex;

    public RainParticleBatch(int capacity) {
        // location, velocity, acc, start, size, type, random
        vertices = new float[11 * capacity];
        mesh = new Mesh(true, vertices.length, new VertexAttribute[]{new VertexAttribute(3, "a_position"), new VertexAttribute(2, "a_velocity"),
                new VertexAttribute(2, "a_acc"), new VertexAttribute(1, "a_start"), new VertexAttribute(1, "a_size"),
                new VertexAttribute(1, "a_type"), new VertexAttribute(1, "a_random")});
        // The zeroed array is uploaded once so the mesh holds storage for every slot before any
        // add.
        mesh.setVertices(vertices, 0, vertices.length);
        this.capacity = capacity;
    }

    @Override
    public void dispose() {
        mesh.dispose();
    }

    public void add(Vector3 location, Vector2 velocity, Vector2 acc, float start, float size, int type) {
        // The offset is taken before writeIndex advances. With capacity 3, adds one to three fill
        // slots 0 to 2 and the fourth add overwrites floats 0 to 10.
        int offset = writeIndex * 11;

        writeIndex++;
        if (count < capacity) {
            count++;
        }

        if (writeIndex == capacity) {
            writeIndex = 0;
        }

        vertices[offset] = location.x;
        vertices[offset + 1] = location.y;
        vertices[offset + 2] = location.z;
        vertices[offset + 3] = velocity.x;
        vertices[offset + 4] = velocity.y;
        vertices[offset + 5] = acc.x;
        vertices[offset + 6] = acc.y;
        vertices[offset + 7] = start;
        vertices[offset + 8] = size;
        vertices[offset + 9] = type;
        // The eleventh float is a fresh random value for the a_random attribute.
        vertices[offset + 10] = MathUtils.random();

        mesh.updateVertices(offset, vertices, offset, 11);
    }

    public void render(ShaderProgram shader) {
        mesh.bind(shader);
        // Drawing from 0 to count covers exactly the filled slots, because slots fill in order
        // from 0 before the index wraps.
        GLES20.glDrawArrays(GLES20.GL_POINTS, 0, count);
        mesh.unbind(shader);
    }

}
