/*
 * Creates batches of hail particles at the top edge, each with a random rotated, scaled and
 * component-wise stretched velocity, and hands them to HailParticles. A null store or a count of
 * zero or less adds nothing.
 */
package hail;

import app.graphics.math.MathUtils;
import app.graphics.math.Vector2;

/**
 * 冰雹生成器
 */
class HailSpawner {

    private float angleMin;
    private float angleMax;
    private float speedMin;
    private float speedMax;

    HailSpawner(float angleMin, float angleMax, float speedMin, float speedMax) {
        this.angleMin = angleMin;
        this.angleMax = angleMax;
        this.speedMin = speedMin;
        this.speedMax = speedMax;
    }

    void spawn(HailParticles particles, int count, float offsetX, float offsetY) {
        if (particles == null) {
            return;
        }
        for (int i = 0; i < count; i++) {
            // The speedMin and speedMax range is used here as the horizontal start position; every
            // particle starts at y = 1.
            float x = MathUtils.random(speedMin, speedMax);
            float speed = MathUtils.random(9f, 11f);
            float angle = MathUtils.random(angleMin, angleMax);
            // Points straight down, is rotated by a random angle from the range, and is scaled to
            // a length of 9–11 before addParticle halves it.
            Vector2 velocity = new Vector2(0, -1).rotate(angle).scale(speed);
            // Multiplies x by offsetX and y by offsetY; every config sets both to 1.
            velocity.multiply(offsetX, offsetY);
            particles.addParticle(new Vector2(x, 1), velocity);
        }
    }
}
