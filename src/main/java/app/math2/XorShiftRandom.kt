package app.math2

/**
 * A [java.util.Random] backed by a 128-bit xorshift generator whose two state words are
 * derived from the seed by a 64-bit mixing function.
 *
 * Note that this is not a [java.security.SecureRandom] implementation, and it is not
 * suitable for cryptographic use.
 */
class XorShiftRandom : java.util.Random() {
    private var state0: Long = 0
    private var state1: Long = 0

    init {
        // The superclass constructor runs before the field initializers above, and those zero both
        // state words, so the generator is seeded here.
        setSeed(java.util.Random().nextLong())
    }

    fun nextLongBelow(bound: Long): Long {
        require(bound > 0) { "n must be positive" }

        var bits: Long
        var result: Long
        do {
            // Dropping the top bit makes bits non-negative. The loop rejects draws whose sum
            // overflows below zero, which happens only in the last partial block of bound values.
            // This keeps result uniform.
            bits = nextLong() ushr 1
            result = bits % bound
        } while (bits - result + (bound - 1) < 0L)

        return result
    }

    /**
     * Sets the two state words of this generator.
     *
     * @param s0 the first of two state values.
     * @param s1 the second of two state values.
     */
    fun setState(s0: Long, s1: Long) {
        this.state0 = s0
        this.state1 = s1
    }

    override fun nextInt(): Int {
        return nextLong().toInt()
    }

    protected override fun next(bits: Int): Int {
        // Keeps the low bits bits of one nextLong. For bits = 32, the mask is 0xFFFFFFFF.
        return (nextLong() and ((1L shl bits) - 1)).toInt()
    }

    override fun nextBoolean(): Boolean {
        return (nextLong() and 1L) != 0L
    }

    /**
     * Generates random bytes and places them into a user-supplied byte array. The number of random
     * bytes produced is equal to the length of the byte array.
     *
     *
     * This method is implemented by successive calls to [.nextLong]: consequently, if
     * the length of the byte array is not a multiple of 8, some bits of the last generated long will
     * be discarded.
     *
     * @param bytes the non-null byte array to be filled with random bytes.
     * @throws NullPointerException if the byte array is null.
     */
    override fun nextBytes(bytes: ByteArray) {
        var i = bytes.size
        while (i != 0) {
            val n = if (i < 8) i else 8
            var bits = nextLong()

            for (j in 0..<n) {
                // Fills the array from its end towards index 0, taking the lowest byte of each
                // long first.
                bytes[--i] = bits.toByte()
                bits = bits shr 8
            }
        }
    }

    override fun nextDouble(): Double {
        // Keeps the top 53 bits, so results are evenly spaced in [0, 1).
        return (nextLong() ushr 11) * java.lang.Double.longBitsToDouble(0x3CA0000000000000L) // 2^-53
    }

    override fun nextFloat(): Float {
        // Keeps the top 24 bits, so results are evenly spaced in [0, 1).
        return ((nextLong() ushr 40) * java.lang.Float.intBitsToFloat(0x33800000)) // 2^-24
    }

    override fun nextLong(): Long {
        val s0 = this.state0
        val s1 = this.state1

        this.state0 = s1
        var rs0 = s0

        // This is an xorshift step with shifts 23, 17 and 26. The output adds the new second word
        // to the old one.
        rs0 = rs0 xor (rs0 shl 23)
        this.state1 =
            (rs0 ushr 17) xor rs0 xor s1 xor (s1 ushr 26) // a, b, c

        return this.state1 + s1
    }

    override fun setSeed(seed: Long) {
        // mix(0) is 0. A zero seed would therefore give two zero words, and nextLong would then
        // return 0 forever.
        val finalSeed = if (seed == 0L) java.lang.Long.MIN_VALUE else seed
        val state0 = mix(finalSeed)
        // The second word is the first word mixed again.
        setState(state0, mix(state0))
    }

    override fun nextInt(bound: Int): Int {
        // bound must be positive, or nextLongBelow throws.
        return nextLongBelow(bound.toLong()).toInt()
    }

    companion object {
        /**
         * Scrambles a 64-bit value into a generator state word.
         *
         * @param z a state value.
         * @return the next value in the sequence.
         */
        private fun mix(z: Long): Long {
            var z = z
            z = (z xor (z ushr 33)) * -0xae502812aa7333L
            z = (z xor (z ushr 33)) * -0x3b314601e57a13adL
            return z xor (z ushr 33)
        }
    }
}
