/*
 * Particle store for hail, kept as a ring buffer of seven floats per particle and mirrored into a
 * GPU mesh drawn as points. addParticle writes one slot, picks a random depth tier and uploads
 * only that slot. update moves every live particle, rebounds it at the bottom edge, applies
 * gravity and re-uploads the live range. render draws the first aliveCount points, which are the
 * live slots because slots fill from index 0 before wrapping.
 */
package hail;

import android.opengl.GLES20;

import lifecycle.Disposable;
import util.Disposer;
import gl.buffer.Mesh;
import shader.ShaderProgram;
import gl.buffer.VertexAttribute;
import app.graphics.math.MathUtils;
import app.graphics.math.Vector2;

/**
 * 冰雹粒子实体
 */
public class HailParticles implements Disposable {

    /** 12-18 */
    private final static float FAR_OR_MIDDLE_DEPTH_MIN = 12;
    private final static float FAR_OR_MIDDLE_DEPTH_MAX = 18;
    private final static float FAR_OR_MIDDLE_SIZE_SCALE = 0.1f;

    /** 15 - 45 */
    private final static float MIDDLE_OR_NEAR_DEPTH_MIN = 15;
    private final static float MIDDLE_OR_NEAR_DEPTH_MAX = 45;

    /** 60-80 */
    private final static float NEAR_DEPTH_MIN = 60;
    private final static float NEAR_DEPTH_MAX = 80;

    /**
     * Slots 0 to 6 feed a_position (2), a_velocity (2), a_size, a_depth and a_alpha in that order.
     * addParticle writes the tier range into slot 4, special cubed into slot 5 and a random value
     * into slot 6.
     */
    private final float[] data; // x, y, vx, vy, size, depth, alpha
    private final int capacity;
    private int aliveCount;
    /**
     * Next slot to overwrite; it wraps to 0 at capacity, so the oldest particle is replaced first.
     */
    private int writeIndex;

    private float bounceFactor;

    private Mesh mesh;

    HailParticles(int capacity, float bounceFactor) {
        this.capacity = capacity;
        data = new float[capacity * 7];

        int floatCount = data.length;
        VertexAttribute[] attributes = {
                new VertexAttribute(2, "a_position"),
                new VertexAttribute(2, "a_velocity"),
                new VertexAttribute(1, "a_size"),
                new VertexAttribute(1, "a_depth"),
                new VertexAttribute(1, "a_alpha"),
        };
        mesh = new Mesh(false, floatCount, attributes);
        mesh.setVertices(data, 0, data.length);
        this.bounceFactor = bounceFactor;
    }

    @Override
    public void dispose() {
        Disposer.dispose(mesh);
    }

    void addParticle(Vector2 pos, Vector2 vel) {

        // Offset is taken before writeIndex advances, so this call fills the slot it pointed at.
        int offset = writeIndex * 7;

        // Halves the caller's vector in place, so the velocity stored here is half of what
        // HailSpawner built.
        vel.scale(0.5f);

        writeIndex++;
        if (writeIndex >= capacity) {
            writeIndex = 0;
        }

        // aliveCount saturates at capacity; after that the buffer only recycles slots.
        if (aliveCount < capacity) {
            aliveCount++;
        }

        // One draw selects the tier: below 0.6 (60%), 0.6 to 0.95 (35%), or 0.95 and up (5%). The
        // same value cubed goes into slot 5, so 0.5 stores 0.125.
        float special = MathUtils.random(0.0f, 1.0f);

        data[offset] = pos.x;
        data[offset + 1] = pos.y;

        if (special < 0.6f) {

            /* 60%概率命中 */

            /* Far or middle */
            data[offset + 2] = vel.x;
            data[offset + 3] = vel.y;
            data[offset + 4] = MathUtils.random(FAR_OR_MIDDLE_DEPTH_MIN, FAR_OR_MIDDLE_DEPTH_MAX);
            data[offset + 5] = special * special *special;
            data[offset + 6] = MathUtils.random(FAR_OR_MIDDLE_SIZE_SCALE, 0.25f);

        } else if (special < 0.95f) {

            /* 35%概率命中 */

            /* Middle to Near */
            data[offset + 2] = vel.x;
            data[offset + 3] = vel.y;
            data[offset + 4] = MathUtils.random(MIDDLE_OR_NEAR_DEPTH_MIN, MIDDLE_OR_NEAR_DEPTH_MAX);
            data[offset + 5] = special * special *special;
            data[offset + 6] = MathUtils.random(0.1f, 0.35f);

        } else {
            /* 5%概率命中 */

            /* Near */
            data[offset + 2] = vel.x * 1.6f;
            data[offset + 3] = vel.y * 1.6f;
            data[offset + 4] = MathUtils.random(NEAR_DEPTH_MIN, NEAR_DEPTH_MAX);
            data[offset + 5] = special * special *special;
            data[offset + 6] = MathUtils.random(0.1f, 0.7f);
        }

        // Uploads just the seven floats of the slot written above.
        mesh.updateVertices(offset, data, offset, 7);
    }

    public void render(ShaderProgram shader) {
        mesh.bind(shader);
        GLES20.glDrawArrays(GLES20.GL_POINTS, 0, aliveCount);
        mesh.unbind(shader);
    }

    void update(float delta) {
        for (int i = 0; i < aliveCount; i++) {
            int off = i * 7;
            Vector2 pos = new Vector2(data[off], data[off + 1]);
            Vector2 vel = new Vector2(data[off + 2], data[off + 3]);
            pos.add(vel.copy().scale(delta));

            // Below y = -1 (spawns start at y = 1), a particle still falling has its vertical
            // velocity reversed. For example, vy -8, random 0.3 and bounceFactor 1.0 give 2.4
            // upward, and vx keeps 60–70%.
            if (pos.y < -1f) {
                // particles resting at this speed below the bottom are left untouched
                if (MathUtils.isEqual(vel.y, -1f, 0.05f)) {
                    // Skipping also skips the write-back, so such a particle keeps its stored
                    // position and velocity for this step.
                    continue;
                }
                if (vel.y < 0) {
                    vel.y = -vel.y * MathUtils.random(0.25f, 0.45f) * bounceFactor;
                    vel.x *= MathUtils.random(0.6f, 0.7f);
                }
            }

            float vFall = 20f;
            // Gravity of 20 units per second squared applies after any rebound, so a bounced
            // particle slows and falls again.
            vel.y -= vFall * delta;

            data[off] = pos.x;
            data[off + 1] = pos.y;
            data[off + 2] = vel.x;
            data[off + 3] = vel.y;
        }
        mesh.updateVertices(0, data, 0, aliveCount * 7);
    }
}
