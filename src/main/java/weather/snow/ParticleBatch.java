package weather.snow;

import android.opengl.GLES20;

import lifecycle.Disposable;
import gl.buffer.Mesh;
import shader.ShaderProgram;
import gl.buffer.VertexAttribute;

import app.graphics.math.Vector3;

/**
 * Fixed-size ring buffer of point particles held in one mesh, seven floats per particle.
 */
public class ParticleBatch implements Disposable {
    private final Mesh mesh;
    private final float[] vertexData;
    private final int capacity;
    private int aliveCount;
    private int writeIndex;

    public ParticleBatch(int size) {
        // Position, start, size, alpha and random, 3 + 4 floats per particle
        this.vertexData = new float[size * (3 + 4)];
        VertexAttribute[] particleAttrs = {
                new VertexAttribute(3, "a_position"),
                new VertexAttribute(1, "a_start"),
                new VertexAttribute(1, "a_size"),
                new VertexAttribute(1, "a_alpha"),
                new VertexAttribute(1, "a_random"),
        };
        // Generate the mesh, contains all particles
        this.mesh = new Mesh(true, vertexData.length, particleAttrs);
        // Uploads the zeroed array once so the mesh holds every slot before any particle is added.
        this.mesh.setVertices(vertexData, 0, vertexData.length);
        this.capacity = size;
    }

    @Override
    public void dispose() {
        this.mesh.dispose();
    }

    /**
     * Add a particle in this effect, overwriting the oldest one once the batch is full.
     *
     * @param point  The point to spawn the particle at.
     * @param start  Start time of this particle.
     * @param size   Size value of this particle.
     * @param alpha  Alpha value of this particle.
     * @param random Random value of this particle.
     */
    public void addParticle(Vector3 point, float start, float size, float alpha, float random) {
        final int floatsPerParticle = 3 + 4;
        // The offset is taken before wrapping: with capacity 300, the 301st call writes slot 0 at
        // offset 0, replacing the oldest particle. This requires a capacity of at least one.
        int offset = (writeIndex++) * floatsPerParticle;
        if (aliveCount < capacity) aliveCount++;
        if (writeIndex >= capacity) writeIndex = 0;

        float[] data = vertexData;

        data[offset + 0] = point.x;
        data[offset + 1] = point.y;
        data[offset + 2] = point.z;
        data[offset + 3] = start;
        data[offset + 4] = size;
        data[offset + 5] = alpha;
        data[offset + 6] = random;

        // Uploads only this particle's seven floats, not the whole buffer.
        this.mesh.updateVertices(offset, data, offset, floatsPerParticle);
    }

    public void render(ShaderProgram shader) {
        this.mesh.bind(shader);
        // Slots fill from 0 before the first wrap, so the first aliveCount vertices have always
        // been written.
        GLES20.glDrawArrays(GLES20.GL_POINTS, 0, aliveCount);
        this.mesh.unbind(shader);
    }
}
