/*
 * Lists eighteen rain presets: nine pairings of rain strength and wind strength, and the same nine
 * again with a FOLDABLE prefix. Each preset carries ten float values that the constructor stores,
 * in order, into public final fields.
 */
package weather2;

public enum RainType {

    /**
     * Arguments follow the constructor order: dropSize, dropHeight, spawnRate, windSpeed,
     * spreadAngle, emitCount, emitRadius, dropSpeed, splashSize, splashCount.
     */
    LIGHT_RAIN_LIGHT_WIND(0.24f, 0.492f, 0.5f, 0.0f, 1.175f, 11.9f, 123.6f, 4.2f, 5.0f, 3.0f),
    LIGHT_RAIN_MIDDLE_WIND(0.290f, 0.492f, 0.690f, 7.2f, 1.325f, 25.2f, 123.6f, 7.8f, 5.0f, 3.0f),
    LIGHT_RAIN_HEAVY_WIND(0.5f, 0.564f, 0.690f, 7.2f, 2.05f, 38.5f, 123.6f, 9.9f, 5.0f, 3.0f),
    /**
     * This is the only preset whose first value, dropSize, is 0. Like the two other light-wind
     * presets that start with light rain, it has windSpeed 0.
     */
    MIDDLE_RAIN_LIGHT_WIND(0f, 0.492f, 0.5f, 0.0f, 1.5f, 7.0f, 144.3f, 10.2f, 5.0f, 3.0f),
    /**
     * emitRadius is 123.6 for every light-rain preset and about 144.4 for every middle and heavy
     * one.
     */
    MIDDLE_RAIN_MIDDLE_WIND(0.290f, 0.492f, 0.5f, 5.4f, 2.125f, 25.2f, 144.39f, 10.2f, 5.0f, 3.0f),
    MIDDLE_RAIN_HEAVY_WIND(0.510f, 0.564f, 0.5f, 5.4f, 2.550f, 38.5f, 144.39f, 10.2f, 5.0f, 3.0f),
    HEAVY_RAIN_LIGHT_WIND(0.5f, 0.732f, 0.7f, 7.2f, 1.325f, 12.6f, 144.39f, 19.2f, 5.0f, 3.0f),
    HEAVY_RAIN_MIDDLE_WIND(0.5f, 0.732f, 0.7f, 7.2f, 1.625f, 30.8f, 144.39f, 19.2f, 5.0f, 3.0f),
    HEAVY_RAIN_HEAVY_WIND(0.5f, 0.708f, 0.7f, 7.2f, 2.075f, 38.5f, 144.39f, 19.2f, 5.0f, 3.0f),
    /**
     * Foldable presets use dropHeight values from 0.98 to 1.12, against 0.492 to 0.732 above. They
     * end with 3.5 and 2.0 instead of 5.0 and 3.0.
     */
    FOLDABLE_LIGHT_RAIN_LIGHT_WIND(0.240f, 0.980f, 0.50f, 0.0f, 1.175f, 11.9f, 123.6f, 3.00f, 3.5f, 2.0f),
    FOLDABLE_LIGHT_RAIN_MIDDLE_WIND(0.290f, 0.980f, 0.69f, 7.2f, 1.325f, 25.2f, 123.6f, 4.00f, 3.5f, 2.0f),
    FOLDABLE_LIGHT_RAIN_HEAVY_WIND(0.5f, 1.120f, 0.69f, 7.2f, 2.05f, 38.5f, 123.6f, 6.00f, 3.5f, 2.0f),
    FOLDABLE_MIDDLE_RAIN_LIGHT_WIND(0.24f, 0.980f, 0.5f, 3f, 1.175f, 11.9f, 144.39f, 5.2f, 3.5f, 2.0f),
    FOLDABLE_MIDDLE_RAIN_MIDDLE_WIND(0.290f, 0.980f, 0.690f, 7.2f, 1.325f, 25.2f, 144.39f, 9.2f, 3.5f, 2.0f),
    FOLDABLE_MIDDLE_RAIN_HEAVY_WIND(0.5f, 1.12f, 0.690f, 7.2f, 2.05f, 38.5f, 144.39f, 11.0f, 3.5f, 2.0f),
    FOLDABLE_HEAVY_RAIN_LIGHT_WIND(0.24f, 0.980f, 0.6f, 4f, 1.175f, 11.9f, 144.39f, 9f, 3.5f, 2.0f),
    FOLDABLE_HEAVY_RAIN_MIDDLE_WIND(0.290f, 0.98f, 0.690f, 7.2f, 1.325f, 25.2f, 144.39f, 14f, 3.5f, 2.0f),
    FOLDABLE_HEAVY_RAIN_HEAVY_WIND(0.5f, 1.120f, 0.69f, 7.2f, 2.05f, 38.5f, 144.39f, 16f, 3.5f, 2.0f);

    /**
     * Every field is set once by the constructor and is never written anywhere else in this enum.
     */
    public final float dropSize;
    public final float dropHeight;
    public final float spawnRate;
    public final float windSpeed;
    public final float spreadAngle;
    public final float emitCount;
    public final float emitRadius;
    public final float dropSpeed;
    public final float splashSize;
    public final float splashCount;

    RainType(float dropSize,
             float dropHeight,
             float spawnRate,
             float windSpeed,
             float spreadAngle,
             float emitCount,
             float emitRadius,
             float dropSpeed,
             float splashSize,
             float splashCount) {
        this.dropSize = dropSize;
        this.dropHeight = dropHeight;
        this.spawnRate = spawnRate;
        this.windSpeed = windSpeed;
        this.spreadAngle = spreadAngle;
        this.emitCount = emitCount;
        this.emitRadius = emitRadius;
        this.dropSpeed = dropSpeed;
        this.splashSize = splashSize;
        this.splashCount = splashCount;
    }
}
