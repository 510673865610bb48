/*
 * Defines fixed sky presets for times of day. Each preset holds sun and moon positions and six
 * scalar settings. The fields are declared in a different order from the constructor parameters,
 * so the six numbers in each constant go to sunSize, starBrightness, cloudCover, fogDensity,
 * transitionSeconds and ambientLight, in that order.
 */
package app.sky;

import app.graphics.math.Vector2;

public enum SkyPhase {
    /**
     * MORNING therefore gets sunSize 25, starBrightness 30, cloudCover 30, fogDensity 25,
     * transitionSeconds 12 and ambientLight 2.
     */
    MORNING(
            new Vector2(0.2f, 0.65f),
            new Vector2(1.1f, 0.9f),
            25.0f, 30.0f, 30.0f, 25.0f, 12.0f, 2.0f),

    NOON(
            new Vector2(0.5f, 1.0f),
            new Vector2(1.1f, 0.65f),
            20.0f, 25.0f, 20.0f, 25.0f, 18.0f, 5.0f),

    NIGHTFALL(
            new Vector2(0.8f, 0.6f),
            new Vector2(1.1f, 0.9f),
            60.0f, 50.0f, 40.0f, 40.0f, 15.0f, 3.0f),

    DARKMODE(
            new Vector2(0.2f, 1.05f),
            new Vector2(1.1f, 0.65f),
            20.0f, 20.0f, 20.0f, 20.0f, 10.0f, 1.0f);

    public final Vector2 moonPosition;
    public final float cloudCover;
    public final float fogDensity;
    public final float ambientLight;
    public final float sunSize;
    public final float starBrightness;
    public final float transitionSeconds;
    public final Vector2 sunPosition;

    SkyPhase(Vector2 sunPosition, Vector2 moonPosition, float sunSize, float starBrightness, float cloudCover, float fogDensity, float transitionSeconds, float ambientLight) {
        this.sunPosition = sunPosition;
        this.moonPosition = moonPosition;
        this.sunSize = sunSize;
        this.starBrightness = starBrightness;
        this.cloudCover = cloudCover;
        this.fogDensity = fogDensity;
        this.transitionSeconds = transitionSeconds;
        this.ambientLight = ambientLight;
    }
}
