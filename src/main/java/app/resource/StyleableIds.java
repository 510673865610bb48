/*
 * Groups arrays of attribute identifiers with index constants that name positions inside some of
 * them, so callers can read an entry by name instead of by a raw offset. The index constants only
 * mean something against the array their name refers to. Reordering an array without updating its
 * indices would make them point at the wrong entries.
 */
package app.resource;

public final class StyleableIds {
    // Indices into itemAttrs
    public static final int itemAttrsIndex0 = 0;
    public static final int itemAttrsIndex1 = 1;
    public static final int itemAttrsIndex2 = 2;
    public static final int itemAttrsIndex3 = 3;
    public static final int itemAttrsIndex4 = 4;
    public static final int itemAttrsIndex5 = 5;
    public static final int itemAttrsIndex6 = 6;
    public static final int itemAttrsIndex7 = 7;
    public static final int itemAttrsIndex8 = 8;
    public static final int itemAttrsIndex9 = 9;
    public static final int itemAttrsIndex10 = 10;
    // Indices into footerAttrs
    public static final int footerAttrsIndex0 = 0;
    public static final int footerAttrsIndex1 = 1;
    public static final int footerAttrsIndex2 = 2;
    // Indices into bodyAttrs
    public static final int bodyAttrsIndex0 = 0;
    public static final int bodyAttrsIndex1 = 1;

    /**
     * Nine entries, and no index constants are declared for this array.
     */
    public static final int[] stateAttrs = {16842994,
            2130968752,
            2130968753,
            2130969904,
            2130969986,
            2130969987,
            2130970100,
            2130970269, 2130970273};
    /**
     * Eleven entries, matched one-to-one by itemAttrsIndex0 through itemAttrsIndex10.
     */
    public static final int[] itemAttrs = {16842927,
            2130968920,
            2130968921,
            2130969544,
            2130969762,
            2130969838,
            2130969844,
            2130969847,
            2130969853,
            2130969862,
            2130970568};
    public static final int[] headerAttrs = {2130968835};
    /**
     * Three entries, addressed by footerAttrsIndex0 through footerAttrsIndex2.
     */
    public static final int[] footerAttrs = {2130968836,
            2130970051,
            2130970058};
    /**
     * Four entries, but only positions 0 and 1 have named index constants above.
     */
    public static final int[] bodyAttrs = {2130968743,
            2130968747,
            2130969746, 2130970551};
}
