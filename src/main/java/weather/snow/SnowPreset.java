package weather.snow;

import app.graphics.math.Vector3;

/**
 * 雪粒子参数预设，包含了各种不同组合的雪粒子参数。
 */
public enum SnowPreset {
    // 折叠状态下使用的预设
    LIGHT_SNOW_LIGHT_WIND(1f, 300, 0, 0, 1.6f, false, new Vector3(0, 1.2f, 0), new Vector3(0.4f, 0f, 0.28f), new Vector3(0f, 0.3f, 0.42f)),
    /**
     * Light-wind rows switch blending off with zero passes and zero cycle length. Every row with
     * blending on keeps cycle length above pass count, so the first-pass time offset stays
     * positive.
     */
    LIGHT_SNOW_MIDDLE_WIND(1.8f, 1000, 6, 12, 3.6f, true, new Vector3(0.4f, 1.2f, 0), new Vector3(0.6f, 0.2f, 0.28f), new Vector3(0.3f, 0.3f, 0.52f)),
    LIGHT_SNOW_HEAVY_WIND(5.2074f, 1000, 8, 19, 4.3f, true, new Vector3(0.44f, 1.28f, 0.04f), new Vector3(0.64f, 0.76f, 0.28f), new Vector3(1.18f, 0.3f, 0.48f)),
    MIDDLE_SNOW_LIGHT_WIND(2.6092f, 1000, 0, 0, 1.6f, false, new Vector3(0, 1.2f, 0), new Vector3(0.4f, 0f, 0.28f), new Vector3(0f, 0.3f, 0.42f)),
    MIDDLE_SNOW_MIDDLE_WIND(5.6072f, 1000, 8, 12, 3.6f, true, new Vector3(0.4f, 1.2f, 0), new Vector3(0.6f, 0.2f, 0.28f), new Vector3(0.3f, 0.3f, 0.52f)),
    MIDDLE_SNOW_HEAVY_WIND(9.8051f, 1000, 8, 19, 4.3f, true, new Vector3(0.44f, 1.28f, 0.04f), new Vector3(0.64f, 0.76f, 0.28f), new Vector3(1.18f, 0.3f, 0.48f)),
    HEAVY_SNOW_LIGHT_WIND(4.6077f, 1500, 0, 0, 1.6f, false, new Vector3(0, 1.2f, 0), new Vector3(0.4f, 0f, 0.28f), new Vector3(0f, 0.3f, 0.42f)),
    HEAVY_SNOW_MIDDLE_WIND(15.8051f, 2800, 8, 12, 3.6f, true, new Vector3(0.2f, 1.4f, 0), new Vector3(0.4f, 0.4f, 0.28f), new Vector3(0.3f, 0.3f, 0.52f)),
    HEAVY_SNOW_HEAVY_WIND(20.9010f, 3000, 8, 19, 4.3f, true, new Vector3(0.44f, 1.28f, 0.04f), new Vector3(0.6f, 0.76f, 0.28f), new Vector3(1.18f, 0.3f, 0.48f)),
    SLEET_LIGHT_WIND(1.0f, 300, 0, 0, 1.6f, false, new Vector3(0, 1.2f, 0), new Vector3(0.4f, 0f, 0.28f), new Vector3(0.1f, 0.4f, 0.12f)),
    SLEET_MIDDLE_WIND(1.8f, 1000, 6, 12, 3.6f, true, new Vector3(0.4f, 1.2f, 0), new Vector3(0.6f, 0.2f, 0.28f), new Vector3(0.3f, 0.3f, 0.3f)),
    SLEET_HEAVY_WIND(5.2074f, 1000, 8, 19, 4.3f, true, new Vector3(0.4f, 1.2f, 0), new Vector3(0.6f, 0.2f, 0.28f), new Vector3(0.3f, 0.3f, 0.3f)),
    // 非折叠状态下使用的预设
    FOLDABLE_LIGHT_SNOW_LIGHT_WIND(0.5f, 300, 0, 0, 1.6f, false, new Vector3(0, 1.2f, 0), new Vector3(0.8f, 0f, 0.28f), new Vector3(0f, 0.3f, 0.42f)),
    /**
     * These FOLDABLE rows are picked whenever the fold state is anything other than FOLDED.
     */
    FOLDABLE_LIGHT_SNOW_MIDDLE_WIND(1.2f, 1400, 6, 12, 3.6f, true, new Vector3(0.4f, 1.4f, 0), new Vector3(0.9f, 0.2f, 0.28f), new Vector3(0.35f, 0.3f, 0.25f)),
    FOLDABLE_LIGHT_SNOW_HEAVY_WIND(3.2f, 1400, 8, 19, 4.3f, true, new Vector3(0.44f, 1.28f, 0.04f), new Vector3(0.96f, 0.76f, 0.28f), new Vector3(1.18f, 0.3f, 0.48f)),
    FOLDABLE_MIDDLE_SNOW_LIGHT_WIND(1.6f, 400, 0, 0, 1.6f, false, new Vector3(0, 1.2f, 0), new Vector3(0.8f, 0f, 0.28f), new Vector3(0f, 0.3f, 0.42f)),
    FOLDABLE_MIDDLE_SNOW_MIDDLE_WIND(3.0f, 1400, 8, 12, 3.6f, true, new Vector3(0.4f, 1.4f, 0), new Vector3(0.9f, 0.2f, 0.28f), new Vector3(0.35f, 0.3f, 0.25f)),
    FOLDABLE_MIDDLE_SNOW_HEAVY_WIND(9.0f, 1400, 8, 19, 4.3f, true, new Vector3(0.44f, 1.28f, 0.04f), new Vector3(0.96f, 0.76f, 0.28f), new Vector3(1.18f, 0.3f, 0.48f)),
    FOLDABLE_HEAVY_SNOW_LIGHT_WIND(3.0f, 800, 0, 0, 1.6f, false, new Vector3(0, 1.2f, 0), new Vector3(0.8f, 0f, 0.28f), new Vector3(0f, 0.3f, 0.42f)),
    FOLDABLE_HEAVY_SNOW_MIDDLE_WIND(9.0f, 1400, 8, 12, 3.6f, true, new Vector3(0.2f, 1.4f, 0), new Vector3(0.9f, 0.2f, 0.28f), new Vector3(0.35f, 0.3f, 0.25f)),
    FOLDABLE_HEAVY_SNOW_HEAVY_WIND(30.0f, 2500, 8, 19, 4.3f, true, new Vector3(0.44f, 1.28f, 0.04f), new Vector3(0.96f, 0.76f, 0.28f), new Vector3(1.18f, 0.3f, 0.48f)),
    FOLDABLE_SLEET_LIGHT_WIND(1.2f, 300, 0, 0, 1.6f, false, new Vector3(0, 1.4f, 0), new Vector3(1.2f, 0f, 0.28f), new Vector3(0.2f, 0.4f, 0)),
    FOLDABLE_SLEET_MIDDLE_WIND(1.2f, 1400, 6, 12, 3.6f, true, new Vector3(0.2f, 1.4f, 0), new Vector3(0.9f, 0f, 0.28f), new Vector3(0.3f, 0.3f, 0.2f)),
    FOLDABLE_SLEET_HEAVY_WIND(5.0f, 1400, 8, 19, 4.3f, true, new Vector3(0.6f, 1.28f, 0.04f), new Vector3(0.96f, 0.76f, 0.28f), new Vector3(0.35f, 0.4f, 0.2f));

    /**
     * Creates a new item with the desired configuration.
     *
     * @param scale         The emission rate.
     * @param count         The maximal number of particles.
     * @param blendPasses   The number of passes calculated together for each frame.
     * @param cycleLength   The cycle length of the whole blend passes.
     * @param timeScale     The scale our ''time'' is going.
     * @param useBlend      Flag indicating this item makes use of linear blending between frames by
     *                      updating <code>BLEND_PASSES</code> along <code>CYCLE_LENGTH</code>.
     * @param center        Center of emission origin.
     * @param offsetVector  Maximal random offset from center.
     * @param velocityVector Velocity vector of each particle.
     */
    SnowPreset(float scale, int count, int blendPasses, int cycleLength, float timeScale,
               boolean useBlend, Vector3 center, Vector3 offsetVector, Vector3 velocityVector) {
        // Emission accumulates per draw: with timeStep 1 and SCALE 1.8, the renderer emits 1, then
        // 2, then 2 particles. SCALE must not be zero, since the leftover is divided by it.
        this.SCALE = scale;
        // COUNT sizes the particle ring buffer; once that many are alive, each new particle
        // overwrites the oldest.
        this.COUNT = count;
        // Read only on the blending path, where one draw renders this many passes into the
        // reduced-size targets.
        this.BLEND_PASSES = blendPasses;
        // When USE_BLEND is true this must be positive, because the renderer divides the frame
        // time by it.
        this.CYCLE_LENGTH = cycleLength;
        this.TIME_SCALE = timeScale;
        this.USE_BLEND = useBlend;

        // The emitter places each particle at ORIGIN plus OFFSET times a random factor in [-1, 1)
        // per axis, so a zero component gives no spread on that axis. It keeps both vectors by
        // reference.
        this.ORIGIN = center;
        this.OFFSET = offsetVector;

        // x, y and z go to the shader as u_xToFace, u_velocity and u_zToFace.
        this.VELOCITY = velocityVector;
    }

    /**
     * The emission rate.
     */
    public final float SCALE;

    /**
     * The maximal number of particles.
     */
    public final int COUNT;

    /**
     * The number of passes calculated together for each frame.
     */
    public int BLEND_PASSES;

    /**
     * The cycle length of the whole blend passes.
     */
    public int CYCLE_LENGTH;

    /**
     * The scale our ''time'' is going.
     */
    public float TIME_SCALE;

    /**
     * Flag indicating this item makes use of linear blending between frames by
     * updating <code>BLEND_PASSES</code> along <code>CYCLE_LENGTH</code>.
     */
    public boolean USE_BLEND;

    /**
     * Center of emission origin.
     */
    public Vector3 ORIGIN;

    /**
     * Maximal random offset from center.
     */
    public Vector3 OFFSET;

    /**
     * Velocity vector of each particle.
     */
    public Vector3 VELOCITY;
}
