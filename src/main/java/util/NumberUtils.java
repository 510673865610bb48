package util;

/** Bit-level conversions of floats, as colour packing and hashing need them. */
public final class NumberUtils {
    private NumberUtils() {
    }

    public static int floatToIntBits(float value) {
        return Float.floatToRawIntBits(value);
    }

    /** Packs an ABGR8888 colour into a float; the alpha's lowest bit is dropped so it is no NaN. */
    public static float intToFloatColor(int value) {
        return Float.intBitsToFloat(value & 0xfeffffff);
    }
}
