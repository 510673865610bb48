/*
 * Smoke shader parameters for each wind level: x and y scale, movement speed and change speed,
 * which the fog effects send as uniforms. All three levels hold the same values.
 */
package weather;

/**
 * 风力强度参数
 */
public enum WindStrength {
    LIGHT_WIND(0.25f, 0.25f, 3.5f, 5.0f),
    MIDDLE_WIND(0.25f, 0.25f, 3.5f, 5.0f),
    HEAVY_WIND(0.25f, 0.25f, 3.5f, 5.0f);

    WindStrength(float xScale, float yScale, float moveSpeed, float changeSpeed) {
        this.xScale = xScale;
        this.yScale = yScale;
        this.moveSpeed = moveSpeed;
        this.changeSpeed = changeSpeed;
    }

    public float xScale;
    public float yScale;
    public float moveSpeed;
    public float changeSpeed;
}
