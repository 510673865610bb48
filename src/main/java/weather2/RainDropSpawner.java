/*
 * Scatters rain particles around an origin and adds each one to a RainParticleBatch with a random
 * position, velocity, size and type. Velocity starts straight down, is rotated by the base angle
 * plus a random offset of up to angleVariance, and is scaled by baseSpeed with up to speedVariance
 * extra.
 */
package weather2;

import java.util.Random;

import app.graphics.math.Vector2;
import app.graphics.math.Vector3;

public class RainDropSpawner {
    private final Random random = new Random();
    private Vector3 origin;
    private float baseAngle;
    private float gravity;
    private float spreadX;
    private float spreadY;
    private float baseSpeed;
    private float baseSize;
    private float speedVariance;
    private float angleVariance;
    private float groundSizeScale;
    private float groundSpeedScale;
    private Random spawnRandom = new Random();

    RainDropSpawner(Vector3 origin, float spreadX, float spreadY, float baseAngle, float gravity, float baseSpeed, float baseSize, float speedVariance, float angleVariance, float groundSizeScale, float groundSpeedScale) {
        this.origin = origin;
        this.baseAngle = baseAngle;
        this.gravity = gravity;
        this.spreadX = spreadX;
        this.spreadY = spreadY;
        this.baseSpeed = baseSpeed;
        this.baseSize = baseSize;
        this.speedVariance = speedVariance;
        this.angleVariance = angleVariance;
        this.groundSizeScale = groundSizeScale;
        this.groundSpeedScale = groundSpeedScale;
    }

    void spawn(RainParticleBatch particleBatch, float time, int count) {
        for (int i = 0; i < count; i++) {
            // Position
            float x = origin.x + spreadX * (random.nextFloat() * 2 - 1);
            // This coordinate is origin.z ± spreadY and is passed as the particle's z in the add
            // call below.
            float y = origin.z + spreadY * (random.nextFloat() * 2 - 1);

            // Velocity
            Vector2 velocity = new Vector2(0, -1).rotate(-baseAngle + angleVariance * (random.nextFloat() * 2 - 1)).normalize().scale(baseSpeed * (1 + speedVariance * random.nextFloat()));

            // Acceleration
            Vector2 acc = new Vector2(0, gravity);

            // Size
            float size = baseSize;

            // Type
            int type;
            // The test compares against spreadY itself, not origin.z + spreadY. With origin.z 0
            // and spreadY 1, only values above 0.98, about 1% of the range, become ground drops.
            if (y > spreadY - 0.02f) {
                type = 0;
                size *= groundSizeScale;
                velocity.scale(groundSpeedScale);
            } else {
                // floor(r * 2.5) for r in [0,1) gives 0 below 0.4, 1 below 0.8 and 2 otherwise, so
                // type 2 appears about one time in five and is drawn at double size.
                type = (int) Math.floor(spawnRandom.nextFloat() * 2.5);
                if (type == 2) {
                    size *= 2;
                }
            }
            // The final random factor lies in [0.6, 1.4) and is applied after any type scaling.
            size *= random.nextFloat() * 0.8 + 0.6f;

            particleBatch.add(new Vector3(x, origin.y, y), velocity, acc, time, size, type);
        }
    }
}
