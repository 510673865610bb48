/*
 * Fixed parameter sets for the hail effect, one of which HailRenderer picks by fold state and hail
 * type. angleMin and angleMax bound the spawn rotation, speedMin and speedMax bound the starting
 * x, particleCount sizes the particle buffer, spawnRate sets particles per unit of speed,
 * bounceFactor scales the rebound, and offsetX and offsetY multiply the velocity components.
 */
package hail;

public enum HailConfig {

    /** 冰雹 */
    HAIL(10, 36, -1.7f, 0.8f, 260, 5.5f, 1.0f, 1.0f, 1.0f),
    /** 冰雹+暴雨+雷电 */
    HAIL_WITH_RAIN_THUNDER(-10, -20, -1.0f, 1.5f, 130, 3.0f, 0.7f, 1.0f, 1.0f),

    FOLDABLE_HAIL(8, 20, -1.5f, 0.9f, 700, 6.0f, 1.3f, 1.0f, 1.0f),
    FOLDABLE_HAIL_WITH_RAIN_THUNDER(-10, -20, -1.0f, 1.5f, 400, 2.6f, 1.1f, 1.0f, 1.0f);

    public final float angleMin;
    public final float angleMax;
    public final float speedMin;
    public final float speedMax;
    /**
     * Capacity of the HailParticles ring buffer; once it is full, new particles overwrite the
     * oldest.
     */
    public final int particleCount;
    /**
     * Multiplied by the accumulated speed in HailRenderer.draw, so 5.5 gives about five or six
     * particles per frame at speed 1.
     */
    public final float spawnRate;
    public final float bounceFactor;
    public final float offsetX;
    public final float offsetY;

    HailConfig(float angleMin, float angleMax, float speedMin, float speedMax, int particleCount, float spawnRate, float bounceFactor, float offsetX, float offsetY) {
        this.angleMin = angleMin;
        this.angleMax = angleMax;
        this.speedMin = speedMin;
        this.speedMax = speedMax;
        this.particleCount = particleCount;
        this.spawnRate = spawnRate;
        this.bounceFactor = bounceFactor;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }
}
