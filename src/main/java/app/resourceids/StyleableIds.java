/*
 * Ten int arrays of attribute ids, each sorted ascending, plus index constants whose names pair an
 * ordinal word with an attribute id; styleableFourthAttr16843088 is 1 because styleableFourth[1]
 * holds 16843088. Fields of different arrays are interleaved, so match a constant to its array by
 * the ordinal word, not by position. Inserting an id into an array shifts every later index, so
 * the constants after it must change too; they are compile-time constants inlined into callers,
 * which must then be recompiled.
 */
package app.resourceids;

/**
 * Styleable attribute arrays; each int field is the index of the named attribute id within its array.
 */
public final class StyleableIds {
    /**
     * 16843288 sits first in styleableEighth, so its index there is 0; styleableEighth[1] has no
     * index constant.
     */
    public static final int styleableEighthAttr16843288 = 0;
    public static final int styleableFourthAttr16842906 = 0;
    public static final int styleableFourthAttr16843088 = 1;
    /**
     * styleableNinth holds 16843288 at index 1, not 0 as in styleableEighth, so an index is valid
     * only for its own array.
     */
    public static final int styleableNinthAttr16842804 = 0;
    public static final int styleableFourthAttr2130968855 = 2;
    public static final int styleableNinthAttr16843288 = 1;
    public static final int styleableFourthAttr2130968856 = 3;
    public static final int[] styleableEighth = new int[]{16843288, 2130969979};
    public static final int styleableFourthAttr2130968938 = 4;
    /**
     * Only indices 2 and 3 of styleableTenth have constants; entries 0, 1, 4, 5 and 6 have none.
     */
    public static final int styleableTenthAttr2130969840 = 2;
    public static final int styleableFourthAttr2130968955 = 5;
    public static final int styleableTenthAttr2130969841 = 3;
    public static final int styleableFourthAttr2130969120 = 6;
    public static final int styleableFourthAttr2130969123 = 7;
    public static final int styleableFourthAttr2130969131 = 8;
    public static final int styleableFourthAttr2130969132 = 9;
    public static final int styleableFourthAttr2130969133 = 10;
    public static final int styleableFourthAttr2130969134 = 11;
    public static final int styleableFourthAttr2130969135 = 12;
    public static final int styleableFourthAttr2130969138 = 13;
    public static final int styleableFourthAttr2130969148 = 14;
    public static final int styleableFourthAttr2130969161 = 15;
    public static final int styleableFourthAttr2130969162 = 16;
    public static final int styleableFourthAttr2130969369 = 17;
    public static final int styleableFourthAttr2130969370 = 18;
    public static final int styleableFourthAttr2130970204 = 19;
    public static final int styleableFourthAttr2130970213 = 20;
    /**
     * Both styleableFifth entries have constants, 0 and 1.
     */
    public static final int styleableFifthAttr2130969232 = 0;
    public static final int[] styleableTenth = new int[]{2130969142, 2130969203, 2130969840, 2130969841, 2130970307, 2130970576, 2130970577};
    public static final int styleableFifthAttr2130969233 = 1;
    public static final int[] styleableFifth = new int[]{2130969232, 2130969233};
    public static final int[] styleableNinth = new int[]{16842804, 16843288};
    /**
     * styleableSixth has seven entries but constants only for indices 0 to 4; 2130969849 and
     * 2130970278 have none.
     */
    public static final int styleableSixthAttr2130968957 = 0;
    /**
     * styleableFirst constants start at 1 because index 0 holds 16842904, which has no constant.
     */
    public static final int styleableFirstAttr2130968633 = 1;
    public static final int styleableSixthAttr2130969157 = 1;
    public static final int styleableFirstAttr2130968635 = 2;
    public static final int styleableSixthAttr2130969158 = 2;
    public static final int styleableFirstAttr2130968737 = 3;
    public static final int styleableSixthAttr2130969292 = 3;
    /**
     * Index 4 is skipped: styleableFirst[4] is 2130968828, with no constant.
     */
    public static final int styleableFirstAttr2130968850 = 5;
    public static final int styleableSixthAttr2130969480 = 4;
    public static final int styleableFirstAttr2130969293 = 6;
    public static final int styleableFirstAttr2130969568 = 7;
    /**
     * styleableSeventh constants run from 1 to 19; index 0, 2130968693, has no constant.
     */
    public static final int styleableSeventhAttr2130968694 = 1;
    public static final int styleableFirstAttr2130969578 = 8;
    /**
     * 20 entries; moving one changes the index of each entry after it.
     */
    public static final int[] styleableSeventh = new int[]{2130968693, 2130968694, 2130968696, 2130968829, 2130969822, 2130969823, 2130969824, 2130969825, 2130969998, 2130970128, 2130970129, 2130970130, 2130970131, 2130970132, 2130970133, 2130970463, 2130970464, 2130970465, 2130970466, 2130970467};
    public static final int styleableSeventhAttr2130968696 = 2;
    public static final int styleableFirstAttr2130969609 = 9;
    public static final int styleableSeventhAttr2130968829 = 3;
    public static final int styleableFirstAttr2130969612 = 10;
    public static final int styleableSeventhAttr2130969822 = 4;
    /**
     * Jumps from 10 to 12 because styleableFirst[11], 2130969669, has no constant.
     */
    public static final int styleableFirstAttr2130969845 = 12;
    public static final int styleableSeventhAttr2130969823 = 5;
    public static final int styleableFirstAttr2130969860 = 13;
    public static final int styleableSeventhAttr2130969824 = 6;
    public static final int styleableFirstAttr2130969999 = 14;
    public static final int styleableSeventhAttr2130969825 = 7;
    public static final int styleableFirstAttr2130970107 = 15;
    public static final int styleableSeventhAttr2130969998 = 8;
    /**
     * Index 16, 2130970192, is skipped the same way.
     */
    public static final int styleableFirstAttr2130970193 = 17;
    public static final int styleableSeventhAttr2130970128 = 9;
    public static final int styleableFirstAttr2130970228 = 18;
    public static final int styleableSeventhAttr2130970129 = 10;

    public static final int styleableFirstAttr2130970318 = 19;
    public static final int styleableSeventhAttr2130970130 = 11;
    public static final int styleableFirstAttr2130970319 = 20;
    public static final int styleableSeventhAttr2130970131 = 12;
    public static final int styleableSeventhAttr2130970132 = 13;
    /**
     * styleableSecond's three entries map to indices 0, 1 and 2 in array order.
     */
    public static final int styleableSecondAttr2130969208 = 0;
    public static final int styleableSeventhAttr2130970133 = 14;
    public static final int styleableSecondAttr2130969786 = 1;
    public static final int styleableSeventhAttr2130970463 = 15;
    public static final int styleableSecondAttr2130970552 = 2;
    public static final int styleableSeventhAttr2130970464 = 16;
    public static final int styleableSeventhAttr2130970465 = 17;
    /**
     * styleableThird likewise has a constant for each of its three entries.
     */
    public static final int styleableThirdAttr2130968951 = 0;
    public static final int styleableSeventhAttr2130970466 = 18;
    public static final int styleableThirdAttr2130968968 = 1;
    public static final int styleableSeventhAttr2130970467 = 19;
    public static final int styleableThirdAttr2130968989 = 2;
    /**
     * 21 entries, indices 0 to 20; the constants cover 17 of them.
     */
    public static final int[] styleableFirst = new int[]{16842904, 2130968633, 2130968635, 2130968737, 2130968828, 2130968850, 2130969293, 2130969568, 2130969578, 2130969609, 2130969612, 2130969669, 2130969845, 2130969860, 2130969999, 2130970107, 2130970192, 2130970193, 2130970228, 2130970318, 2130970319};
    public static final int[] styleableSecond = new int[]{2130969208, 2130969786, 2130970552};
    public static final int[] styleableSixth = new int[]{2130968957, 2130969157, 2130969158, 2130969292, 2130969480, 2130969849, 2130970278};
    public static final int[] styleableThird = new int[]{2130968951, 2130968968, 2130968989};
    /**
     * Every one of the 21 entries has an index constant, 0 to 20, matching this order exactly.
     */
    public static final int[] styleableFourth = new int[]{16842906, 16843088, 2130968855, 2130968856, 2130968938, 2130968955, 2130969120, 2130969123, 2130969131, 2130969132, 2130969133, 2130969134, 2130969135, 2130969138, 2130969148, 2130969161, 2130969162, 2130969369, 2130969370, 2130970204, 2130970213};
}
