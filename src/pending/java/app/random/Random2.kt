/*
 * Draws uniform integers in a half-open range from a source of raw random bits, and the companion
 * forwards each call to PlatformSupport.defaultRandom(). When the span is a power of two, the bits
 * are used directly. Other spans that fit use rejection sampling to avoid modulo bias, and spans
 * that overflow redraw raw values until one lands in range.
 */
package app.random

import platform.PlatformSupport
import java.io.Serializable

public abstract class Random2 {
    public abstract fun nextBits(bitCount: Int): Int

    public abstract fun nextRawInt(): Int

    public open fun nextInt(from: Int, until: Int): Int {
        checkRangeBounds(from, until)

        val diff = until - from

        if (diff > 0 || diff == Int.MIN_VALUE) {
            var n: Int
            // diff and -diff keeps only diff's lowest set bit, so equality means diff is a power
            // of two. Int.MIN_VALUE, a span of exactly 2^31, also passes.
            if (diff and -diff == diff) {
                n = nextBits(fastLog2(diff))
            } else {
                var bits: Int
                do {
                    // bits is nonnegative. The sum overflows to negative only when bits falls in
                    // the last partial block of diff values, which is rejected so every remainder
                    // is equally likely.
                    bits = nextRawInt().ushr(1)
                    n = bits % diff
                } while (bits - n + (diff - 1) < 0)
            }
            return from + n
        }

        // diff overflowed: sample until the value falls into the range
        var rnd: Int
        // Reached when until - from wraps negative because the span exceeds the Int range.
        do {
            rnd = nextRawInt()
        } while (rnd < from || rnd >= until)

        return rnd
    }

    public abstract fun nextRawLong(): Long

    public open fun nextLong(from: Long, until: Long): Long {
        checkRangeBounds(from, until)

        val diff = until - from

        if (diff > 0) {
            val rnd: Long
            if (diff and -diff == diff) {
                // For a power of two, a nonzero low half means diff is below 2^32. The mask keeps
                // the drawn bits unsigned.
                val fromLow = diff.toInt()
                val fromHigh = diff.ushr(32).toInt()

                rnd = if (fromLow != 0) {
                    // uint -> [0, uint.MAX_VALUE]
                    nextBits(fastLog2(fromLow)).toLong() and 0xFFFFFFFFL
                } else if (fromHigh == 1) {
                    // fromHigh of 1 means diff is exactly 2^32, so one full unsigned Int covers
                    // the range.
                    nextRawInt().toLong() and 0xFFFFFFFFL
                } else {
                    (nextBits(fastLog2(fromHigh)).toLong() shl 32) + (nextRawInt().toLong() and 0xFFFFFFFFL)
                }
            } else {
                var bits: Long
                var n: Long
                do {
                    // This is the same rejection rule as nextInt, applied to a nonnegative 63-bit
                    // value.
                    bits = nextRawLong().ushr(1)
                    n = bits % diff
                } while (bits - n + (diff - 1) < 0)
                rnd = n
            }
            return from + rnd
        }

        // avoiding overflow when calculating `diff` from bounds directly
        var rnd: Long

        // Reached when the Long span overflows, and redraws until the value is in range.
        do {
            rnd = nextRawLong()
        } while (rnd !in from until until)

        return rnd
    }

    public companion object : Random2(), Serializable {

        /**
         * Each override below delegates to this instance.
         */
        private val defaultInstance: Random2 = PlatformSupport.defaultRandom()

        public override fun nextBits(bitCount: Int): Int = defaultInstance.nextBits(bitCount)

        public override fun nextRawInt(): Int = defaultInstance.nextRawInt()

        public override fun nextInt(from: Int, until: Int): Int = defaultInstance.nextInt(from, until)

        public override fun nextRawLong(): Long = defaultInstance.nextRawLong()

        public override fun nextLong(from: Long, until: Long): Long = defaultInstance.nextLong(from, until)

    }
}
