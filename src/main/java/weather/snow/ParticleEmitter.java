/*
 * Spawns particles uniformly inside a box of half-size spread around center, giving each one the
 * same start time and three independent values in [0, 1) for size, alpha and random.
 */
package weather.snow;

import java.util.Random;

import app.graphics.math.Vector3;

/**
 * 粒子生成器，负责根据设置的参数生成粒子。
 */
public class ParticleEmitter {
    private final Random random;
    private Random jitterRandom;
    private final Vector3 center;
    private final Vector3 spread;

    public ParticleEmitter(Vector3 center, Vector3 spread) {
        this.random = new Random();
        this.jitterRandom = new Random();
        this.center = center;
        this.spread = spread;
    }

    public void emit(ParticleBatch batch, float time, int count) {
        for (int i = 0; i < count; i++) {
            float offsetX = center.x + spread.x * (random.nextFloat() * 2 - 1);
            // The sign is flipped, but the factor spans -1 to 1, so y still ranges over center.y ±
            // spread.y.
            float offsetY = center.y - spread.y * (random.nextFloat() * 2 - 1);
            float offsetZ = center.z + spread.z * (random.nextFloat() * 2 - 1);
            Vector3 srcPoint = new Vector3(offsetX, offsetY, offsetZ);
            batch.addParticle(srcPoint, time, jitterRandom.nextFloat(), jitterRandom.nextFloat(), jitterRandom.nextFloat());
        }
    }
}
