package app.math;

import app.base.Preconditions;

/**
 * Utilities for {@code long} primitives.
 */
public final class LongUtils {

    /**
     * Compares the two specified {@code long} values in the same way as {@link Long#compare(long, long)}.
     *
     * <p>It is semantically equivalent to a {@code (v1 > v2 ? 1 : (v1 == v2 ? 0: -1))}.
     *
     * @param v1 the first {@code long} to compare
     * @param v2 the second {@code long} to compare
     * @return a negative value if {@code v1 < v2}, a positive value if {@code v1 > v2}, and zero if {@code v1 == v2}
     */
    public static int compare(long v1, long v2) {
        // Explicit comparisons instead of subtraction, which can overflow: Long.MIN_VALUE - 1
        // wraps to a positive number and would give the wrong sign. Only -1, 0 or 1 is returned.
        return v1 < v2 ? -1 : (v1 > v2 ? 1 : 0);
    }

    /**
     * Returns a hash code for the specified long value. The hash code is a function of all bits in the passed long
     * value.
     *
     * <p>It is equivalent to {@link Long#hashCode()}.
     */
    public static int hashCode(long value) {
        // Folds the high 32 bits onto the low 32 so every bit affects the result. For example, 1L
        // << 32 hashes to 1, the same as 1L.
        return (int) (value ^ (value >>> 32));
    }

    /**
     * Returns the greatest value present in {@code values}.
     *
     * @param values a {@code long} array
     * @return the value present in {@code values} that is greater than or equal to every other value in the array
     */
    public static long max(long... values) {
        // An empty array is rejected here. A null array throws NullPointerException when its
        // length is read.
        Preconditions.checkArgument(values.length > 0);

        // Seeding with the first element, not zero, keeps all-negative arrays correct.
        long max = values[0];
        for (int i = 1; i < values.length; ++i) {
            long value = values[i];
            if (value > max) {
                max = value;
            }
        }

        return max;
    }
}
