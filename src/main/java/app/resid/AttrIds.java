/*
 * Holds two ten-element integer arrays with identical contents, and seven small integer constants
 * whose names match their values.
 */
package app.resid;

public final class AttrIds {
    /**
     * Array elements stay writable at run time. idsAlt and idsList are distinct arrays, so
     * changing one leaves the other as it was.
     */
    public static final int[] idsAlt = {0x7f0403f9, 0x7f0403fa, 0x7f0403fb, 0x7f0403fc, 0x7f0403fd, 0x7f0403fe, 0x7f0403ff, 0x7f040400, 0x7f040401, 0x7f040798};
    public static final int[] idsList = {0x7f0403f9, 0x7f0403fa, 0x7f0403fb, 0x7f0403fc, 0x7f0403fd, 0x7f0403fe, 0x7f0403ff, 0x7f040400, 0x7f040401, 0x7f040798};
    public static final int typeFive = 0x5;
    public static final int typeFour = 0x4;
    public static final int typeNine = 0x9;
    public static final int typeNone = 0x0;
    public static final int typeOne = 0x1;
    public static final int typeSeven = 0x7;
    public static final int typeSix = 0x6;
}
