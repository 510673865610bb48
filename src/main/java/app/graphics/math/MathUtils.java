package app.graphics.math;

import java.util.Random;

public final class MathUtils {
    public static Random random;

    private static class SinTable {
        static final float[] table = new float[16384];

        static {
            for (int i = 0; i < 16384; i++) {
                // 16384 entries cover a full circle, each sampled at the centre of its bin.
                // 45.511112 is 16384 / 360 entries per degree.
                table[i] = (float) Math.sin((((float) i) + 0.5f) / 16384.0f * 6.2831855f);
            }
            // Exact values at 0, 90, 180 and 270 degrees are written back, so sin(90) returns
            // exactly 1.
            for (int i2 = 0; i2 < 360; i2 += 90) {
                table[((int) (((float) i2) * 45.511112f)) & 16383] = (float) Math.sin(((float) i2) * 0.017453292f);
            }
        }
    }

    static {
        random = new app.math2.XorShiftRandom();
    }

    public static int clamp(int i, int i2, int i3) {
        return i < i2 ? i2 : i > i3 ? i3 : i;
    }

    public static long clamp(long j, long j2, long j3) {
        return j < j2 ? j2 : j > j3 ? j3 : j;
    }

    public static float cos(float degrees) {
        return SinTable.table[(((int) ((90.0f + degrees) * 45.511112f)) + 16384) & 16383];
    }

    public static int floor(float f) {
        // The offset makes truncation round down for inputs above -16384, e.g. -1.5 becomes
        // 16382.5, then 16382, then -2.
        return ((int) (((double) f) + 16384.0d)) - 16384;
    }

    public static boolean isEqual(float f, float f2) {
        return Math.abs(f - f2) <= 9.9999997E-7f;
    }

    public static boolean isEqual(float f, float f2, float f3) {
        return Math.abs(f - f2) <= f3;
    }

    /**
     * Powers of two map to themselves, e.g. 5 gives 8 and 8 gives 8. Inputs above 2^30 overflow.
     */
    public static int nextPowerOfTwo(int i) {
        if (i == 0) {
            return 1;
        }
        int i2 = i - 1;
        int i3 = i2 | (i2 >> 1);
        int i4 = i3 | (i3 >> 2);
        int i5 = i4 | (i4 >> 4);
        int i6 = i5 | (i5 >> 8);
        return (i6 | (i6 >> 16)) + 1;
    }

    public static float random() {
        return random.nextFloat();
    }

    public static float random(float f, float f2) {
        return random.nextFloat() * (f2 - f) + f;
    }

    /**
     * Both bounds are inclusive: random(3) yields 0..3.
     */
    public static int random(int i) {
        return random.nextInt(i + 1);
    }

    public static int random(int i, int i2) {
        return i + random.nextInt((i2 - i) + 1);
    }

    public static float sin(float degrees) {
        return SinTable.table[((int) (45.511112f * degrees)) & 16383];
    }
}
