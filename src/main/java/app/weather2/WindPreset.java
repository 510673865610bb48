/*
 * Fixed parameter sets for the breeze shaders, chosen by BreezeSprite from fold state and wind
 * level and read every frame in render. The FOLDABLE light and middle entries hold the same
 * numbers as their plain counterparts; only the heavy pair differs.
 */
package app.weather2;

public enum WindPreset {
    LIGHT_WIND(2.16f, 0.6f, 0.397f, 2.674f, 0.30f, 0.06804f, 0.01728f, 1.000f, 0.9910f, 0.9910f, 0.990f,
            0.108f, 0.00f),
    MIDDLE_WIND(2.48f, 0.7f, 5.941f, 2.872f, 0.81f, 0.06588f, 0.06048f, 1.000f, 2.2780f, 0.8920f, 0.900f,
            0.108f, 0.00f),
    HEAVY_WIND(2.48f, 0.9f, 10.000f, 1.387f, 1.20f, 0.03456f, 0.06048f, 3.300f, 10.000f, 2.5750f, 0.630f,
            0.0324f, 0.02052f),
    FOLDABLE_LIGHT_WIND(2.16f, 0.6f, 0.397f, 2.674f, 0.30f, 0.06804f, 0.01728f, 1.000f, 0.9910f, 0.9910f,
            0.990f, 0.108f, 0.00f),
    FOLDABLE_MIDDLE_WIND(2.48f, 0.7f, 5.941f, 2.872f, 0.81f, 0.06588f, 0.06048f, 1.000f, 2.2780f, 0.8920f,
            0.900f, 0.108f, 0.00f),
    FOLDABLE_HEAVY_WIND(2.48f, 0.9f, 9.0f, 1.387f, 1.0f, 0.05f, 0.08f, 3.300f, 9.0f, 2.0f, 0.5f, 0.08f, 0.02f);

    /**
     * Not a layer parameter: render multiplies it by strengthScale and the sprite alpha to form
     * u_strength.
     */
    public float strength;

    /**
     * First layer, uploaded as u_scale, u_speed, u_amp_change_speed, u_alpha, u_base_amp and
     * u_amp.
     */
    public float scale;
    public float speed;
    public float ampChangeSpeed;
    public float alpha;
    public float baseAmp;
    public float amp;

    /**
     * Second layer, uploaded under the same names with a 1 suffix.
     */
    public float scale1;
    public float speed1;
    public float ampChangeSpeed1;
    public float alpha1;
    public float baseAmp1;
    public float amp1;

    /**
     * Arguments map to fields by position, so each constant's thirteen numbers must follow this
     * order: strength, then six first-layer values, then six second-layer values.
     */
    WindPreset(float strength,
               float scale,
               float speed,
               float ampChangeSpeed,
               float alpha,
               float baseAmp,
               float amp,
               float scale1,
               float speed1,
               float ampChangeSpeed1,
               float alpha1,
               float baseAmp1,
               float amp1) {
        this.strength = strength;
        this.scale = scale;
        this.speed = speed;
        this.ampChangeSpeed = ampChangeSpeed;
        this.alpha = alpha;
        this.baseAmp = baseAmp;
        this.amp = amp;

        this.scale1 = scale1;
        this.speed1 = speed1;
        this.ampChangeSpeed1 = ampChangeSpeed1;
        this.alpha1 = alpha1;
        this.baseAmp1 = baseAmp1;
        this.amp1 = amp1;
    }

}
