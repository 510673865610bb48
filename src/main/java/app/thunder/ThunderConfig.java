/*
 * Holds the lightning frame paths and the flash keyframes that set the thunder cycle's timing. The
 * frame durations add up to 801 ms, which equals shortSpan. Each cycle then lasts 2801 ms in
 * total.
 */
package app.thunder;

public class ThunderConfig {
    public static final String[] lightningFramesA = {"thunder/lightning0.webp", "thunder/lightning1.webp", "thunder/lightning2.webp", "thunder/lightning3.webp", "thunder/lightning4.webp"};
    public static final String[] lightningFramesB = {"thunder/lightning5.webp", "thunder/lightning6.webp", "thunder/lightning7.webp", "thunder/lightning8.webp", "thunder/lightning9.webp"};
    /**
     * Paired by index with flashTimings. Each duration is the time taken to ramp from the previous
     * level to this one.
     */
    private static final float[] flashLevels = {0.2f, 0.6f, 0.6f, 0.0f, 1.0f, 1.0f, 0.0f, 1.0f, 1.0f, 0.0f};
    private static final int[] flashTimings = {0, 67, 67, 33, 100, 67, 267, 90, 65, 45};
    /**
     * Evaluates to 801, the end of the flash keyframes. After this time lightStrengthAt returns
     * the final level, 0.
     */
    public static final int shortSpan = Math.max(801, 450);
    /**
     * Equals 2801 ms: 801 ms of lightning followed by 2000 ms of quiet.
     */
    public static final int totalSpan = (shortSpan + 2000);

    // Piecewise-linear interpolation over the flash keyframes; durations are in milliseconds.
    public static float lightStrengthAt(long time) {
        if (time < 0) {
            return 0.0f;
        }
        // Every duration after index 0 must be nonzero, since it divides. Example: time 30 gives
        // 0.2 + 0.4 x 30/67 = 0.379; time 100 gives 0.6.
        for (int i = 1; i < flashTimings.length; i++) {
            if (time <= flashTimings[i]) {
                return flashLevels[i - 1] + (flashLevels[i] - flashLevels[i - 1]) * (time * 1.0f / flashTimings[i]);
            }
            time -= (long) flashTimings[i];
        }
        return flashLevels[flashLevels.length - 1];
    }
}
