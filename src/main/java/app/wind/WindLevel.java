/*
 * Six wind presets of seven tuning values each; strength is 1, 3 or 6 by level, and the foldable
 * and plain presets each share their other five values.
 */
package app.wind;

public enum WindLevel {
    LIGHT_WIND(1, 1,80, 1.0f, -1f, 6.0f, 1.0f),
    MIDDLE_WIND(3, 3,80, 1.0f, -1f, 6.0f, 1.0f),
    HEAVY_WIND(6, 6,80, 1.0f, -1f, 6.0f, 1.0f),
    FOLDABLE_LIGHT_WIND(1, 1,140, 1.6f,0.0f,10.0f,0.8f),
    FOLDABLE_MIDDLE_WIND(3, 3,140, 1.6f,0.0f,10.0f,0.8f),
    FOLDABLE_HEAVY_WIND(6, 6,140, 1.6f,0.0f,10.0f,0.8f);

    /**
     * Public and not final, so a write here changes the preset for every user.
     */
    public float strengthX;
    public float strengthY;
    public int frequency;
    public float sensitivity;
    public float phase;
    public float limit;
    public float decay;

    WindLevel(float strengthX, float strengthY, int frequency, float sensitivity, float phase, float limit, float decay) {
        this.strengthX = strengthX;
        this.strengthY = strengthY;
        this.frequency = frequency;
        this.sensitivity = sensitivity;
        this.phase = phase;
        this.limit = limit;
        this.decay = decay;
    }

}
