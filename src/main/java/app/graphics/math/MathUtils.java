/*
 * Static math helpers that share one Random and a sine lookup table; the table sits in a nested
 * holder class, so it is built only when sin or cos first touches it.
 */
package app.graphics.math;

import java.util.Random;

public final class MathUtils {
    public static Random random;

    /**
     * 16384 samples cover one full turn, each taken at the midpoint of its bin; the second loop
     * then rewrites the entries for 0, 90, 180 and 270 degrees with directly computed sines, e.g.
     * 90 × 45.511112 truncates to index 4096.
     */
    private static class SinTable {
        static final float[] table = new float[16384];

        static {
            for (int i = 0; i < 16384; i++) {
                table[i] = (float) Math.sin((((float) i) + 0.5f) / 16384.0f * 6.2831855f);
            }
            for (int degrees = 0; degrees < 360; degrees += 90) {
                table[((int) (((float) degrees) * 45.511112f)) & 16383] = (float) Math.sin(((float) degrees) * 0.017453292f);
            }
        }
    }

    static {
        random = new app.math2.XorShiftRandom();
    }

    public static int clamp(int value, int min, int max) {
        return value < min ? min : value > max ? max : value;
    }

    public static long clamp(long value, long min, long max) {
        return value < min ? min : value > max ? max : value;
    }

    public static float cos(float degrees) {
        return SinTable.table[(((int) ((90.0f + degrees) * 45.511112f)) + 16384) & 16383];
    }

    public static int floor(float value) {
        // The offset lets the int cast, which truncates toward zero, act as floor for values above
        // -16384: -1.5 becomes 16382.5, truncates to 16382 and returns -2.
        return ((int) (((double) value) + 16384.0d)) - 16384;
    }

    public static boolean isEqual(float a, float b) {
        return Math.abs(a - b) <= 9.9999997E-7f;
    }

    public static boolean isEqual(float a, float b, float tolerance) {
        return Math.abs(a - b) <= tolerance;
    }

    /**
     * Copies the highest set bit of value - 1 into every lower bit, then adds one: 5 gives 4 =
     * 100b, smeared to 111b, plus one is 8; an exact power such as 8 returns itself.
     */
    public static int nextPowerOfTwo(int value) {
        if (value == 0) {
            return 1;
        }
        int below = value - 1;
        int top2 = below | (below >> 1);
        int top4 = top2 | (top2 >> 2);
        int top8 = top4 | (top4 >> 4);
        int top16 = top8 | (top8 >> 8);
        return (top16 | (top16 >> 16)) + 1;
    }

    public static float random() {
        return random.nextFloat();
    }

    public static float random(float min, float max) {
        return random.nextFloat() * (max - min) + min;
    }

    public static int random(int max) {
        // The bound is max + 1, so max itself can be returned; the two-argument form likewise
        // includes both ends.
        return random.nextInt(max + 1);
    }

    public static int random(int min, int max) {
        return min + random.nextInt((max - min) + 1);
    }

    public static float sin(float degrees) {
        // Degrees times 16384/360 gives the table index, and masking with 16383 wraps any angle,
        // so -90 maps to -4096 & 16383 = 12288, the 270-degree entry.
        return SinTable.table[((int) (45.511112f * degrees)) & 16383];
    }
}
