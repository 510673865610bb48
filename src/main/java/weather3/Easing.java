/*
 * Quadratic ease-out from min at t = 0 to max at t = duration.
 */
package weather3;

public class Easing {
    public static float easeOut(float t, float min, float max, float duration) {
        t /= duration;
        return -(max - min) * t * (t - 2.0F) + min;
    }
}
