/*
 * Four precipitation kinds that pick the snow preset row, each with an intensity from 1 to 4.
 */
package weather.snow;

/**
 * 定义降水类型及其强度，用于对雪粒子效果进行分类。
 */
public enum PrecipitationType {
    // 降水强度等级：轻微、中度、严重、雨夹雪
    LIGHT(1),
    MIDDLE(2),
    HEAVY(3),
    SLEET(4);

    public final int intensity;

    PrecipitationType(int intensity) {
        this.intensity = intensity;
    }
}
