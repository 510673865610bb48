package app.weather.overcast;

/**
 * How fast the overcast layers drift for each wind level: each speed is a multiple of the light
 * wind's, which moves everything at its base rate.
 */
public enum WindLevel {
    LIGHT_WIND(1.0f, 1.0f, 1.0f, 1.0f),
    MIDDLE_WIND(1.5f, 2.0f, 2.0f, 2.0f),
    HEAVY_WIND(2.0f, 3.0f, 3.0f, 3.0f);

    /** Scales the shaders' animation time. */
    public final float timeScale;
    public final float cloudSpeed;
    public final float farCloudSpeed;
    public final float streakSpeed;

    WindLevel(float timeScale, float cloudSpeed, float farCloudSpeed, float streakSpeed) {
        this.timeScale = timeScale;
        this.cloudSpeed = cloudSpeed;
        this.farCloudSpeed = farCloudSpeed;
        this.streakSpeed = streakSpeed;
    }
}
