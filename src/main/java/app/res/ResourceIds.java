/*
 * Holds fixed tables of integer identifiers grouped into numbered sets, together with named
 * positions that pick single entries out of some of those sets. A caller reads a whole set such as
 * ATTRS_26 and then uses a constant such as ATTRS_26_INDEX_5 to reach one entry, so each
 * ATTRS_n_INDEX_k equals k and means something only for set n. Nothing here changes after class
 * initialization, and there are no methods. The arrays and their position constants must be edited
 * together, because inserting, removing or reordering a value shifts every later position in that
 * set.
 */
package app.res;

/**
 * Styleable attribute sets and the indices of their entries.
 */
public final class ResourceIds {

    /**
     * Has 29 entries in ascending order and no position constants, so a reader has to count
     * positions itself; for example, position 9 holds 2130969548. Five of its values (2130968676,
     * 2130968683, 2130969770, 2130970332, 2130970502) also appear in ATTRS_5. The run 2130968914
     * to 2130968919 at positions 3 to 8 reappears in ATTRS_127.
     */
    public static final int[] ATTRS_1 = {2130968676, 2130968683, 2130968684, 2130968914, 2130968915, 2130968916,
            2130968917, 2130968918, 2130968919, 2130969548, 2130969580, 2130969581, 2130969632, 2130969770, 2130969778,
            2130969784, 2130969785, 2130969790, 2130969814, 2130969874, 2130970001, 2130970104, 2130970175,
            2130970196, 2130970197, 2130970326, 2130970332, 2130970487, 2130970502};

    /**
     * A single entry, so 0 is its only valid index. The same value 16842931 is the first entry of
     * ATTRS_40, ATTRS_65 and ATTRS_96.
     */
    public static final int[] ATTRS_2 = {16842931};

    /**
     * A single entry; 16843071 also sits at position 0 of ATTRS_25 and position 3 of ATTRS_125, so
     * the same value has a different index in each set.
     */
    public static final int[] ATTRS_3 = {16843071};

    /**
     * Has length zero: a loop over it runs no times, and reading any index, even 0, throws
     * ArrayIndexOutOfBoundsException.
     */
    public static final int[] ATTRS_4 = {};

    /**
     * Has six entries; the one at position 2, 2130968849, is the only value here that ATTRS_1 does
     * not contain.
     */
    public static final int[] ATTRS_5 = {2130968676, 2130968683, 2130968849, 2130969770, 2130970332, 2130970502};

    public static final int[] ATTRS_6 = {2130969668, 2130969820};

    /**
     * Has eight entries; its first value, 16842994, also appears at position 1 of both ATTRS_121
     * and ATTRS_135.
     */
    public static final int[] ATTRS_7 = {16842994, 2130968752, 2130968753, 2130969986, 2130969987, 2130970100,
            2130970269, 2130970273};

    /**
     * Holds the same six values in the same order as ATTRS_116, but each initializer creates its
     * own array. So ATTRS_8 == ATTRS_116 is false while Arrays.equals on them is true, and a write
     * into one does not show in the other.
     */
    public static final int[] ATTRS_8 = {16843036, 16843156, 16843157, 16843158, 16843532, 16843533};

    /**
     * Value 16843161 is at position 1 here, at position 0 of ATTRS_10, and makes up all of
     * ATTRS_117. This is a plain case of why a position is tied to one set.
     */
    public static final int[] ATTRS_9 = {16842960, 16843161};

    public static final int[] ATTRS_10 = {16843161, 16843849, 16843850, 16843851};

    /**
     * Has eight entries, and the constants ATTRS_11_INDEX_0 through ATTRS_11_INDEX_7 cover each of
     * them. ATTRS_11_INDEX_3 selects 2130969632, a value that sits at position 12 of ATTRS_1,
     * position 1 of ATTRS_21 and position 9 of ATTRS_71.
     */
    public static final int[] ATTRS_11 = {16842964, 16843919, 16844096, 2130969632, 2130969670, 2130969972,
            2130969973, 2130970315};

    public static final int[] ATTRS_12 = {2130970309, 2130970310, 2130970312, 2130970313};

    /**
     * Has three entries, and the constants ATTRS_13_INDEX_0 to ATTRS_13_INDEX_2 cover each of
     * them.
     */
    public static final int[] ATTRS_13 = {2130969969, 2130969970, 2130969971};

    public static final int[] ATTRS_14 = {16843033, 2130970296, 2130970484, 2130970486};

    /**
     * The first value, 16843074, also sits at position 2 of ATTRS_119.
     */
    public static final int[] ATTRS_15 = {16843074, 2130970480, 2130970481, 2130970482};

    /**
     * Has seven entries and starts with 16842804, which is also the first value of ATTRS_17,
     * ATTRS_26, ATTRS_81, ATTRS_126 and ATTRS_128.
     */
    public static final int[] ATTRS_16 = {16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667};

    /**
     * Has 22 entries. It shares 2130969734, 2130969743, 2130970407 and 2130970456 with ATTRS_123.
     * Here they sit at positions 16, 17, 20 and 21 because 2130969901 and 2130969977 come between
     * them; in ATTRS_123 they sit together at positions 12 to 15.
     */
    public static final int[] ATTRS_17 = {16842804, 2130968670, 2130968671, 2130968672, 2130968673, 2130968674,
            2130969608, 2130969610, 2130969611, 2130969613, 2130969615, 2130969616, 2130969617, 2130969618,
            2130969636, 2130969701, 2130969734, 2130969743, 2130969901, 2130969977, 2130970407, 2130970456};

    /**
     * Has 127 entries, from 16842839 at position 0 to 2130970575 at position 126. The run from
     * 2130968578 to 2130968610 passes over 2130968591, which ATTRS_85 holds. There are no position
     * constants for this set.
     */
    public static final int[] ATTRS_18 = {16842839, 16842926, 2130968578, 2130968579, 2130968580, 2130968581,
            2130968582, 2130968583, 2130968584, 2130968585, 2130968586, 2130968587, 2130968588, 2130968589,
            2130968590, 2130968592, 2130968593, 2130968594, 2130968595, 2130968596, 2130968597, 2130968598,
            2130968599, 2130968600, 2130968601, 2130968602, 2130968603, 2130968604, 2130968605, 2130968606,
            2130968607, 2130968608, 2130968609, 2130968610, 2130968616, 2130968619, 2130968620, 2130968621,
            2130968622, 2130968669, 2130968716, 2130968742, 2130968744, 2130968745, 2130968746, 2130968748,
            2130968754, 2130968755, 2130968780, 2130968798, 2130968866, 2130968867, 2130968868, 2130968870,
            2130968871, 2130968872, 2130968873, 2130968890, 2130968892, 2130968902, 2130968931, 2130969569,
            2130969574, 2130969575, 2130969585, 2130969592, 2130969622, 2130969623, 2130969627, 2130969628,
            2130969630, 2130969784, 2130969811, 2130969981, 2130969982, 2130969983, 2130969984, 2130969988,
            2130969989, 2130969990, 2130969991, 2130969992, 2130969993, 2130969994, 2130969995, 2130969996,
            2130970146, 2130970150, 2130970151, 2130970174, 2130970176, 2130970205, 2130970207, 2130970208,
            2130970209, 2130970238, 2130970243, 2130970246, 2130970247, 2130970288, 2130970290, 2130970371,
            2130970430, 2130970432, 2130970433, 2130970434, 2130970436, 2130970437, 2130970438, 2130970439,
            2130970445, 2130970446, 2130970508, 2130970509, 2130970511, 2130970512, 2130970555, 2130970565,
            2130970566, 2130970567, 2130970569, 2130970570, 2130970571, 2130970572, 2130970573, 2130970574,
            2130970575};

    public static final int[] ATTRS_19 = {2130968677, 2130968687, 2130968688, 2130968690, 2130968691, 2130968692,
            2130969787, 2130969788, 2130970049, 2130970114, 2130970553, 2130970554};

    public static final int[] ATTRS_20 = {16843065, 2130969776, 2130969815, 2130970066, 2130970259, 2130970261,
            2130970522, 2130970525, 2130970527};

    /**
     * Has twelve entries; its last three, 2130970137, 2130970139 and 2130970140 at positions 9 to
     * 11, also appear in ATTRS_23 and ATTRS_57 at other positions.
     */
    public static final int[] ATTRS_21 = {2130968685, 2130969632, 2130969687, 2130969688, 2130969689, 2130969690,
            2130969691, 2130969779, 2130970103, 2130970137, 2130970139, 2130970140};

    public static final int[] ATTRS_22 = {16843072, 2130969868};

    /**
     * Has 22 entries, and the constants cover positions 0 to 20, so ATTRS_23_INDEX_20 selects
     * 2130970252. Position 21 holds 2130970255 and has no named constant here. Positions 13 to 19
     * hold exactly the seven values of ATTRS_57 in the same order.
     */
    public static final int[] ATTRS_23 = {16843039, 16843040, 16843840, 2130968685, 2130968703, 2130968704,
            2130968705, 2130968706, 2130968707, 2130968709, 2130968710, 2130968711, 2130969753, 2130970006,
            2130970007, 2130970008, 2130970137, 2130970139, 2130970140, 2130970144, 2130970252, 2130970255};

    public static final int[] ATTRS_24 = {2130968626};

    /**
     * Has 13 entries, and ATTRS_25_INDEX_3 is its only position constant; it selects 2130968766.
     * The last five values also appear in ATTRS_110.
     */
    public static final int[] ATTRS_25 = {16843071, 16843072, 2130968765, 2130968766, 2130968767, 2130968769,
            2130968770, 2130968771, 2130968922, 2130968923, 2130968925, 2130968926, 2130968928};

    /**
     * Has 42 entries, positions 0 to 41. ATTRS_26_INDEX_5 selects 16843087 and ATTRS_26_INDEX_41
     * selects 2130970457. Position 2 (16842904) and position 38 (2130970255) have no named
     * constant here, so naming them means adding a constant whose value equals the position.
     */
    public static final int[] ATTRS_26 = {16842804, 16842901, 16842904, 16842923, 16843039, 16843087, 16843237,
            2130968789, 2130968790, 2130968794, 2130968795, 2130968805, 2130968806, 2130968807, 2130968809,
            2130968811, 2130968813, 2130968815, 2130968816, 2130968817, 2130968818, 2130968823, 2130968824,
            2130968825, 2130968827, 2130968841, 2130968842, 2130968843, 2130968844, 2130968845, 2130968846,
            2130968848, 2130969656, 2130969777, 2130969791, 2130969798, 2130970224, 2130970252, 2130970255,
            2130970263, 2130970447, 2130970457};

    /**
     * Has seven entries, each covered by ATTRS_27_INDEX_0 to ATTRS_27_INDEX_6. Its values
     * 2130970250 and 2130970276 at positions 4 and 6 also appear in ATTRS_72, where they sit at
     * positions 1 and 2.
     */
    public static final int[] ATTRS_27 = {2130968783, 2130968819, 2130968820, 2130968821, 2130970250, 2130970274,
            2130970276};

    public static final int[] ATTRS_28 = {2130969816, 2130969818, 2130969819};

    public static final int[] ATTRS_29 = {2130968837, 2130968840};

    /**
     * The middle value, 2130970037, is the only entry of ATTRS_102, so ATTRS_30_INDEX_1 and
     * ATTRS_102_INDEX_0 read the same number through different sets and positions.
     */
    public static final int[] ATTRS_30 = {2130968838, 2130970037, 2130970251};

    /**
     * Has 23 entries, each covered by a constant from ATTRS_31_INDEX_0 to ATTRS_31_INDEX_22. The
     * consecutive run 2130969672 to 2130969679 fills positions 4 to 11, so ATTRS_31_INDEX_4
     * selects 2130969672.
     */
    public static final int[] ATTRS_31 = {2130968857, 2130968858, 2130968859, 2130968929, 2130969672, 2130969673,
            2130969674, 2130969675, 2130969676, 2130969677, 2130969678, 2130969679, 2130969686, 2130969745,
            2130970054, 2130970229, 2130970231, 2130970316, 2130970487, 2130970490, 2130970491, 2130970498,
            2130970506};

    public static final int[] ATTRS_32 = {2130969911, 2130969912};

    /**
     * Has five entries; 16843173 at position 0 also appears at position 0 of ATTRS_55 and at
     * position 2 of ATTRS_93.
     */
    public static final int[] ATTRS_33 = {16843173, 16843551, 16844359, 2130968627, 2130969897};

    public static final int[] ATTRS_34 = {16843015, 2130968749, 2130968759, 2130968760};

    /**
     * Shares most of its values and their order with ATTRS_38, including the run 2130969713 to
     * 2130969731 (which passes over 2130969726) and the run 2130969913 to 2130969963 (which passes
     * over 2130969955). It ends with 2130970556, which ATTRS_38 lacks. There are no position
     * constants, so any index into it must be counted by hand.
     */
    public static final int[] ATTRS_35 = {16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000,
            16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843551, 16843552, 16843553, 16843554,
            16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840,
            2130968656, 2130968697, 2130968698, 2130968699, 2130968774, 2130968910, 2130969607, 2130969713,
            2130969714, 2130969715, 2130969716, 2130969717, 2130969718, 2130969719, 2130969720, 2130969721,
            2130969722, 2130969723, 2130969724, 2130969725, 2130969727, 2130969728, 2130969729, 2130969730,
            2130969731, 2130969913, 2130969914, 2130969915, 2130969916, 2130969917, 2130969918, 2130969919,
            2130969920, 2130969921, 2130969922, 2130969923, 2130969924, 2130969925, 2130969926, 2130969927,
            2130969928, 2130969929, 2130969930, 2130969931, 2130969932, 2130969933, 2130969934, 2130969935,
            2130969936, 2130969937, 2130969938, 2130969939, 2130969940, 2130969941, 2130969942, 2130969943,
            2130969944, 2130969945, 2130969946, 2130969947, 2130969948, 2130969949, 2130969950, 2130969951,
            2130969952, 2130969953, 2130969954, 2130969956, 2130969957, 2130969958, 2130969959, 2130969960,
            2130969961, 2130969962, 2130969963, 2130970094, 2130970095, 2130970157, 2130970167, 2130970531,
            2130970533, 2130970556};

    /**
     * Shares the two long runs of ATTRS_35 and ATTRS_38. It also holds 16842965 to 16842969,
     * 2130969905 and a last value, 2130969967, that neither of those sets contains. Its positions
     * therefore line up with neither set.
     */
    public static final int[] ATTRS_36 = {16842948, 16842965, 16842966, 16842967, 16842968, 16842969, 16842972,
            16843039, 16843040, 16843071, 16843072, 16843699, 16843700, 16843840, 2130968697, 2130968698,
            2130968699, 2130968774, 2130968907, 2130968910, 2130969713, 2130969714, 2130969715, 2130969716,
            2130969717, 2130969718, 2130969719, 2130969720, 2130969721, 2130969722, 2130969723, 2130969724,
            2130969725, 2130969727, 2130969728, 2130969729, 2130969730, 2130969731, 2130969905, 2130969913,
            2130969914, 2130969915, 2130969916, 2130969917, 2130969918, 2130969919, 2130969920, 2130969921,
            2130969922, 2130969923, 2130969924, 2130969925, 2130969926, 2130969927, 2130969928, 2130969929,
            2130969930, 2130969931, 2130969932, 2130969933, 2130969934, 2130969935, 2130969936, 2130969937,
            2130969938, 2130969939, 2130969940, 2130969941, 2130969942, 2130969943, 2130969944, 2130969945,
            2130969946, 2130969947, 2130969948, 2130969949, 2130969950, 2130969951, 2130969952, 2130969953,
            2130969954, 2130969956, 2130969957, 2130969958, 2130969959, 2130969960, 2130969961, 2130969962,
            2130969963, 2130969967};

    public static final int[] ATTRS_37 = {2130968912, 2130970172};

    /**
     * Equals ATTRS_35 with 16843189, 16843190 and 2130969567 added and 2130970556 left out. Every
     * value after position 12 therefore sits two or three places later here than in ATTRS_35.
     */
    public static final int[] ATTRS_38 = {16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000,
            16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843189, 16843190, 16843551, 16843552,
            16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843701, 16843702,
            16843770, 16843840, 2130968656, 2130968697, 2130968698, 2130968699, 2130968774, 2130968910, 2130969567,
            2130969607, 2130969713, 2130969714, 2130969715, 2130969716, 2130969717, 2130969718, 2130969719,
            2130969720, 2130969721, 2130969722, 2130969723, 2130969724, 2130969725, 2130969727, 2130969728,
            2130969729, 2130969730, 2130969731, 2130969913, 2130969914, 2130969915, 2130969916, 2130969917,
            2130969918, 2130969919, 2130969920, 2130969921, 2130969922, 2130969923, 2130969924, 2130969925,
            2130969926, 2130969927, 2130969928, 2130969929, 2130969930, 2130969931, 2130969932, 2130969933,
            2130969934, 2130969935, 2130969936, 2130969937, 2130969938, 2130969939, 2130969940, 2130969941,
            2130969942, 2130969943, 2130969944, 2130969945, 2130969946, 2130969947, 2130969948, 2130969949,
            2130969950, 2130969951, 2130969952, 2130969953, 2130969954, 2130969956, 2130969957, 2130969958,
            2130969959, 2130969960, 2130969961, 2130969962, 2130969963, 2130970094, 2130970095, 2130970157,
            2130970167, 2130970531, 2130970533};

    public static final int[] ATTRS_39 = {2130969896, 2130970314};

    /**
     * Has seven entries: 16842931 (the whole of ATTRS_2) and then 2130969908 to 2130969910,
     * 2130969955, 2130969965 and 2130969966.
     */
    public static final int[] ATTRS_40 = {16842931, 2130969908, 2130969909, 2130969910, 2130969955, 2130969965,
            2130969966};

    public static final int[] ATTRS_41 = {2130968668, 2130969541, 2130969542, 2130969543, 2130969545, 2130969546,
            2130969547, 2130969549, 2130969550};

    public static final int[] ATTRS_42 = {2130968662, 2130968663, 2130968695, 2130968865, 2130969614, 2130969752,
            2130970287, 2130970468};

    /**
     * A single entry, 2130969632, which also appears in ATTRS_1, ATTRS_11, ATTRS_21, ATTRS_44,
     * ATTRS_46, ATTRS_71, ATTRS_94, ATTRS_96 and ATTRS_113.
     */
    public static final int[] ATTRS_43 = {2130969632};

    public static final int[] ATTRS_44 = {2130968854, 2130969632, 2130969680, 2130969777, 2130970263, 2130970270};

    /**
     * Has two entries; the first, 2130968701, is also the only entry of ATTRS_47, so both sets'
     * INDEX_0 constants pick that value.
     */
    public static final int[] ATTRS_45 = {2130968701, 2130968702};

    /**
     * Has 17 entries. Its values 2130970252 and 2130970255 at positions 13 and 14 form the whole
     * of ATTRS_79.
     */
    public static final int[] ATTRS_46 = {16842766, 2130968685, 2130968686, 2130968712, 2130969632, 2130969656,
            2130969692, 2130969693, 2130969777, 2130969789, 2130970053, 2130970194, 2130970224, 2130970252,
            2130970255, 2130970263, 2130970547};

    public static final int[] ATTRS_47 = {2130968701};

    public static final int[] ATTRS_48 = {2130969885, 2130969978};

    /**
     * Seven consecutive values, 2130969735 to 2130969741, at positions 0 to 6.
     */
    public static final int[] ATTRS_49 = {2130969735, 2130969736, 2130969737, 2130969738, 2130969739, 2130969740,
            2130969741};

    public static final int[] ATTRS_50 = {16844082, 16844083, 16844095, 16844143, 16844144, 2130969733, 2130969742,
            2130969743, 2130969744, 2130970538};

    public static final int[] ATTRS_51 = {16843017, 16843264, 2130969747};

    public static final int[] ATTRS_52 = {16842755, 16842960, 16842961};

    /**
     * Equals ATTRS_52 without its middle value, so 16842961 sits at position 1 here but at
     * position 2 of ATTRS_52.
     */
    public static final int[] ATTRS_53 = {16842755, 16842961};

    public static final int[] ATTRS_54 = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265,
            16843275, 16844048, 16844049, 16844050, 16844051};

    public static final int[] ATTRS_55 = {16843173, 16844052};

    public static final int[] ATTRS_56 = {2130968629, 2130968737, 2130968930, 2130969538, 2130970135, 2130970225,
            2130970226, 2130970227, 2130970558};

    /**
     * Has seven entries, and only positions 3, 4 and 5 have constants, selecting 2130970137,
     * 2130970139 and 2130970140. The same three values sit at positions 16, 17 and 18 of ATTRS_23.
     */
    public static final int[] ATTRS_57 = {2130970006, 2130970007, 2130970008, 2130970137, 2130970139, 2130970140,
            2130970144};

    /**
     * Has 18 entries. Positions 1 to 11 (16843552 to 16843560, 16843770, 16843840) are exactly
     * ATTRS_129 in the same order, so ATTRS_58 position k matches ATTRS_129 position k - 1 over
     * that range.
     */
    public static final int[] ATTRS_58 = {16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557,
            16843558, 16843559, 16843560, 16843770, 16843840, 2130969540, 2130969749, 2130970094, 2130970096,
            2130970531, 2130970533};

    /**
     * Has 20 entries, and its first 16 equal the first 16 of ATTRS_61. The two sets differ only in
     * their last four values: here 2130970560 to 2130970563, there 2130970559 to 2130970562.
     * Position 16 therefore holds 2130970560 here but 2130970559 in ATTRS_61.
     */
    public static final int[] ATTRS_59 = {16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559,
            16843560, 16843770, 16843840, 2130969540, 2130969749, 2130970094, 2130970096, 2130970531, 2130970533,
            2130970560, 2130970561, 2130970562, 2130970563};

    public static final int[] ATTRS_60 = {2130969540, 2130969607, 2130969749, 2130969894, 2130970096, 2130970157,
            2130970159, 2130970162, 2130970163, 2130970164, 2130970277, 2130970531};

    public static final int[] ATTRS_61 = {16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559,
            16843560, 16843770, 16843840, 2130969540, 2130969749, 2130970094, 2130970096, 2130970531, 2130970533,
            2130970559, 2130970560, 2130970561, 2130970562};

    public static final int[] ATTRS_62 = {2130969749, 2130970096, 2130970097, 2130970098, 2130970119, 2130970121,
            2130970122, 2130970535, 2130970536, 2130970537};

    public static final int[] ATTRS_63 = {16842948, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002,
            16843701, 16843702, 2130968697, 2130968698, 2130968699, 2130968774, 2130968910, 2130969913, 2130969914,
            2130969915, 2130969916, 2130969917, 2130969918, 2130969919, 2130969920, 2130969921, 2130969922,
            2130969923, 2130969924, 2130969925, 2130969926, 2130969927, 2130969928, 2130969929, 2130969930,
            2130969931, 2130969932, 2130969933, 2130969934, 2130969935, 2130969936, 2130969937, 2130969938,
            2130969939, 2130969940, 2130969941, 2130969942, 2130969943, 2130969945, 2130969946, 2130969947,
            2130969948, 2130969949, 2130969950, 2130969951, 2130969952, 2130969953, 2130969954, 2130969956,
            2130969957, 2130969958, 2130969959, 2130969960, 2130969961, 2130969962, 2130969963, 2130970051,
            2130970058, 2130970065, 2130970071};

    public static final int[] ATTRS_64 = {16842927, 16842948, 16843046, 16843047, 16843048, 2130969581, 2130969588,
            2130970059, 2130970262};

    public static final int[] ATTRS_65 = {16842931, 16842996, 16842997, 16843137};

    public static final int[] ATTRS_66 = {2130969813, 2130969817};

    public static final int[] ATTRS_67 = {16843436, 16843437};

    /**
     * Four consecutive values, 2130968678 to 2130968681.
     */
    public static final int[] ATTRS_68 = {2130968678, 2130968679, 2130968680, 2130968681};

    /**
     * Six consecutive values, 2130970009 to 2130970014.
     */
    public static final int[] ATTRS_69 = {2130970009, 2130970010, 2130970011, 2130970012, 2130970013, 2130970014};

    public static final int[] ATTRS_70 = {16843296, 2130970271, 2130970272};

    /**
     * Has 21 entries, and the constants cover positions 0 to 16 and 19 to 20. Positions 17 and 18
     * hold 2130970252 and 2130970255, the pair that makes up ATTRS_79, and have no named constant
     * here.
     */
    public static final int[] ATTRS_71 = {16842964, 16843191, 16843192, 16843193, 16843194, 16843237, 2130968685,
            2130968686, 2130968938, 2130969632, 2130969790, 2130969792, 2130969794, 2130969796, 2130969799,
            2130969800, 2130970224, 2130970252, 2130970255, 2130970318, 2130970319};

    public static final int[] ATTRS_72 = {2130968782, 2130970250, 2130970276};

    /**
     * Has ten entries, and the constants cover positions 1 to 4 and 6 to 9. Position 0 (16843277)
     * and position 5 (2130970111) have no named constant here.
     */
    public static final int[] ATTRS_73 = {16843277, 2130969552, 2130969555, 2130969556, 2130969557, 2130970111,
            2130970206, 2130970581, 2130970582, 2130970583};

    /**
     * Has ten entries, each covered by a constant. Its first four values equal positions 1 to 4 of
     * ATTRS_71, so ATTRS_74_INDEX_0 and ATTRS_71_INDEX_1 both select 16843191.
     */
    public static final int[] ATTRS_74 = {16843191, 16843192, 16843193, 16843194, 2130969866, 2130969878,
            2130969879, 2130969886, 2130969887, 2130969891};

    /**
     * Has 13 entries, and the constants cover positions 0 to 7, 11 and 12. Positions 8 to 10 hold
     * 2130970252, 2130970255 and 2130970311.
     */
    public static final int[] ATTRS_75 = {16843237, 2130968768, 2130968789, 2130968791, 2130968792, 2130968793,
            2130968794, 2130970224, 2130970252, 2130970255, 2130970311, 2130970318, 2130970319};

    /**
     * Has three entries. ATTRS_78 is this set without its middle value, so 2130970548 is at
     * position 2 here but at position 1 there.
     */
    public static final int[] ATTRS_76 = {2130968759, 2130968773, 2130970548};

    public static final int[] ATTRS_77 = {2130969582, 2130969586, 2130969587, 2130969591, 2130969902};

    public static final int[] ATTRS_78 = {2130968759, 2130970548};

    /**
     * Both values, 2130970252 and 2130970255, also appear as an adjacent pair in ATTRS_23,
     * ATTRS_26, ATTRS_46, ATTRS_71, ATTRS_75, ATTRS_96, ATTRS_110 and ATTRS_125.
     */
    public static final int[] ATTRS_79 = {2130970252, 2130970255};

    public static final int[] ATTRS_80 = {16843958, 16844159, 2130969977};

    /**
     * Differs from ATTRS_80 only at position 0, so the constants for positions 1 and 2 of the two
     * sets pick the same values, 16844159 and 2130969977.
     */
    public static final int[] ATTRS_81 = {16842804, 16844159, 2130969977};

    public static final int[] ATTRS_82 = {2130968839, 2130969895};

    public static final int[] ATTRS_83 = {2130970002, 2130970004, 2130970103, 2130970327, 2130970489};

    public static final int[] ATTRS_84 = {16842766, 16842960, 16843156, 16843230, 16843231, 16843232};

    /**
     * Has 23 entries; its first values 16842766, 16842960, 16843156, 16843230 and 16843231 also
     * begin ATTRS_84. After that they differ, since ATTRS_84 ends with 16843232 and this set goes
     * on with 16843233.
     */
    public static final int[] ATTRS_85 = {16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231,
            16843233, 16843234, 16843235, 16843236, 16843237, 16843375, 2130968591, 2130968611, 2130968614,
            2130968628, 2130968913, 2130969799, 2130969800, 2130970117, 2130970260, 2130970514};

    public static final int[] ATTRS_86 = {16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057,
            2130970191, 2130970320};

    /**
     * Six consecutive values, 2130970072 to 2130970077.
     */
    public static final int[] ATTRS_87 = {2130970072, 2130970073, 2130970074, 2130970075, 2130970076, 2130970077};

    public static final int[] ATTRS_88 = {2130968656, 2130969607, 2130970093, 2130970095, 2130970157, 2130970531};

    public static final int[] ATTRS_89 = {2130970120, 2130970123};

    public static final int[] ATTRS_90 = {2130968660, 2130969539, 2130969905, 2130970079, 2130970094, 2130970264};

    public static final int[] ATTRS_91 = {2130969558, 2130969906};

    public static final int[] ATTRS_92 = {2130970404, 2130970405, 2130970406};

    public static final int[] ATTRS_93 = {16843093, 16843097, 16843173, 2130970005, 2130970252};

    public static final int[] ATTRS_94 = {2130968685, 2130969632, 2130969863, 2130969864, 2130969870, 2130969871,
            2130969875, 2130969876, 2130969877, 2130969889, 2130969890, 2130969891, 2130969900, 2130970060};

    public static final int[] ATTRS_95 = {2130969767, 2130969873, 2130970061, 2130970137, 2130970144};

    /**
     * Has 35 entries and no position constants. It starts with 16842931, like ATTRS_2, and holds
     * the pair 2130970252 and 2130970255 at positions 28 and 29.
     */
    public static final int[] ATTRS_96 = {16842931, 16842964, 16842973, 16843039, 2130968722, 2130969586,
            2130969587, 2130969620, 2130969632, 2130969767, 2130969864, 2130969867, 2130969869, 2130969870,
            2130969871, 2130969872, 2130969877, 2130969878, 2130969879, 2130969880, 2130969881, 2130969882,
            2130969883, 2130969884, 2130969888, 2130969891, 2130969892, 2130970060, 2130970252, 2130970255,
            2130970321, 2130970322, 2130970323, 2130970324, 2130970515};

    public static final int[] ATTRS_97 = {2130968833, 2130970403};

    public static final int[] ATTRS_98 = {2130969602, 2130969603, 2130969604, 2130969974, 2130970046, 2130970057,
            2130970099, 2130970109, 2130970124, 2130970517, 2130970518, 2130970519};

    public static final int[] ATTRS_99 = {16843126, 16843465, 2130970134};

    public static final int[] ATTRS_100 = {2130970308};

    /**
     * Each of its five values also appears in ATTRS_35, in the same relative order, though at
     * positions far apart there.
     */
    public static final int[] ATTRS_101 = {16842972, 16843551, 2130969944, 2130970094, 2130970556};

    public static final int[] ATTRS_102 = {2130970037};

    public static final int[] ATTRS_103 = {2130970068, 2130970550};

    public static final int[] ATTRS_104 = {2130970136, 2130970143};

    public static final int[] ATTRS_105 = {16842948, 16842987, 16842993, 2130969694, 2130969695, 2130969696,
            2130969697, 2130969698, 2130969907, 2130970221, 2130970285, 2130970297};

    public static final int[] ATTRS_106 = {2130969829};

    public static final int[] ATTRS_107 = {2130968708};

    /**
     * Has 17 entries, running from 16842970 at position 0 to 2130970557 at position 16.
     */
    public static final int[] ATTRS_108 = {16842970, 16843039, 16843296, 16843364, 2130968841, 2130968906,
            2130969559, 2130969754, 2130969806, 2130969903, 2130970201, 2130970202, 2130970236, 2130970237,
            2130970325, 2130970336, 2130970557};

    /**
     * Has ten entries, 2130968933 to 2130968943 without 2130968938, which ATTRS_71 holds at
     * position 8. So from position 5 onward, position k holds 2130968934 + k.
     */
    public static final int[] ATTRS_109 = {2130968933, 2130968934, 2130968935, 2130968936, 2130968937, 2130968939,
            2130968940, 2130968941, 2130968942, 2130968943};

    /**
     * Has eleven entries; the first seven are the consecutive run 2130968922 to 2130968928, of
     * which ATTRS_25 uses five.
     */
    public static final int[] ATTRS_110 = {2130968922, 2130968923, 2130968924, 2130968925, 2130968926, 2130968927,
            2130968928, 2130970252, 2130970255, 2130970318, 2130970319};

    public static final int[] ATTRS_111 = {16842766, 16842788, 16843078, 16843486, 16843487, 2130969758,
            2130969759, 2130969898, 2130969899, 2130970469, 2130970470, 2130970471, 2130970472, 2130970473,
            2130970477, 2130970478, 2130970479, 2130970483, 2130970522, 2130970523, 2130970524, 2130970526};

    public static final int[] ATTRS_112 = {2130970281, 2130970282, 2130970283};

    public static final int[] ATTRS_113 = {16843039, 2130968613, 2130968657, 2130968682, 2130968685, 2130968686,
            2130969632, 2130970047};

    public static final int[] ATTRS_114 = {16842930, 16843126, 16843131, 16843362, 2130970175};

    /**
     * Its second value, 2130968911, is also the first value of ATTRS_131.
     */
    public static final int[] ATTRS_115 = {16842960, 2130968911};

    /**
     * A separate array with the same contents as ATTRS_8; see that set for what this means for
     * comparison and writes.
     */
    public static final int[] ATTRS_116 = {16843036, 16843156, 16843157, 16843158, 16843532, 16843533};

    public static final int[] ATTRS_117 = {16843161};

    public static final int[] ATTRS_118 = {2130969561};

    public static final int[] ATTRS_119 = {16843044, 16843045, 16843074, 2130970268, 2130970295, 2130970367,
            2130970368, 2130970372, 2130970474, 2130970475, 2130970476, 2130970521, 2130970528, 2130970529};

    public static final int[] ATTRS_120 = {2130970548};

    public static final int[] ATTRS_121 = {16842754, 16842994, 16843087};

    /**
     * Has 26 entries: 2130970375 to 2130970396 at positions 0 to 21, then 2130970398, 2130970400,
     * 2130970401 and 2130970402. For the first 22, position k holds 2130970375 + k.
     */
    public static final int[] ATTRS_122 = {2130970375, 2130970376, 2130970377, 2130970378, 2130970379, 2130970380,
            2130970381, 2130970382, 2130970383, 2130970384, 2130970385, 2130970386, 2130970387, 2130970388,
            2130970389, 2130970390, 2130970391, 2130970392, 2130970393, 2130970394, 2130970395, 2130970396,
            2130970398, 2130970400, 2130970401, 2130970402};

    /**
     * Has 16 entries, and the constants cover positions 0 to 10, 12 and 14. Position 11
     * (16844165), position 13 (2130969743) and position 15 (2130970456) have no named constant
     * here.
     */
    public static final int[] ATTRS_123 = {16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105,
            16843106, 16843107, 16843108, 16843692, 16844165, 2130969734, 2130969743, 2130970407, 2130970456};

    public static final int[] ATTRS_124 = {2130970451};

    /**
     * Has 67 entries, positions 0 to 66, and the constants cover 0 to 56 and 59 to 66. Positions
     * 57 and 58 hold 2130970252 and 2130970255.
     */
    public static final int[] ATTRS_125 = {16842766, 16842906, 16843039, 16843071, 16843088, 16843095, 16843098,
            2130968726, 2130968727, 2130968728, 2130968729, 2130968730, 2130968731, 2130968732, 2130968733,
            2130968734, 2130968735, 2130968736, 2130969532, 2130969533, 2130969534, 2130969535, 2130969536,
            2130969537, 2130969642, 2130969643, 2130969644, 2130969645, 2130969646, 2130969647, 2130969660,
            2130969661, 2130969662, 2130969663, 2130969664, 2130969665, 2130969666, 2130969671, 2130969772,
            2130969773, 2130969774, 2130969775, 2130969780, 2130969781, 2130969782, 2130969783, 2130970152,
            2130970153, 2130970154, 2130970155, 2130970156, 2130970169, 2130970170, 2130970171, 2130970188,
            2130970189, 2130970190, 2130970252, 2130970255, 2130970299, 2130970300, 2130970301, 2130970302,
            2130970303, 2130970333, 2130970334, 2130970335};

    public static final int[] ATTRS_126 = {16842804, 2130969654, 2130969655};

    /**
     * Has 30 entries; the run 2130968914 to 2130968919 at positions 5 to 10 also fills positions 3
     * to 8 of ATTRS_1.
     */
    public static final int[] ATTRS_127 = {16842927, 16843072, 2130968751, 2130968851, 2130968852, 2130968914,
            2130968915, 2130968916, 2130968917, 2130968918, 2130968919, 2130970001, 2130970003, 2130970048,
            2130970060, 2130970101, 2130970102, 2130970175, 2130970326, 2130970330, 2130970331, 2130970487,
            2130970492, 2130970493, 2130970494, 2130970495, 2130970496, 2130970497, 2130970500, 2130970501};

    public static final int[] ATTRS_128 = {16842804, 16842904, 16842965, 16842998, 16843071, 16843072, 16843087,
            2130968685};

    /**
     * Has eleven entries, identical in order to positions 1 to 11 of ATTRS_58.
     */
    public static final int[] ATTRS_129 = {16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558,
            16843559, 16843560, 16843770, 16843840};

    public static final int[] ATTRS_130 = {16842960, 2130968675, 2130968908, 2130968909, 2130969625, 2130969906,
            2130970091, 2130970157, 2130970298, 2130970530, 2130970532};

    public static final int[] ATTRS_131 = {2130968911, 2130970215, 2130970216, 2130970217, 2130970218};

    public static final int[] ATTRS_132 = {16842752, 16842970, 2130970138, 2130970142, 2130970461};

    /**
     * Its values 2130968685 and 2130968686 also sit next to each other at positions 1 and 2 of
     * ATTRS_46 and at positions 4 and 5 of ATTRS_113.
     */
    public static final int[] ATTRS_133 = {16842964, 2130968685, 2130968686};

    public static final int[] ATTRS_134 = {16842948};

    public static final int[] ATTRS_135 = {16842960, 16842994, 16842995};

    // Indices of entries within the attribute sets above.
    public static final int ATTRS_11_INDEX_0 = 0;
    /**
     * Each constant is a static final int set from a literal, so it is a compile-time constant
     * that javac copies into the class files of code using it. Changing a value here takes effect
     * elsewhere only once that code is recompiled. Reading such a constant does not by itself run
     * this class's static initializer.
     */
    public static final int ATTRS_11_INDEX_1 = 1;
    public static final int ATTRS_11_INDEX_2 = 2;
    public static final int ATTRS_11_INDEX_3 = 3;
    public static final int ATTRS_11_INDEX_4 = 4;
    public static final int ATTRS_11_INDEX_5 = 5;
    public static final int ATTRS_11_INDEX_6 = 6;
    public static final int ATTRS_11_INDEX_7 = 7;

    /**
     * Constants for each of the three positions of ATTRS_13.
     */
    public static final int ATTRS_13_INDEX_0 = 0;
    public static final int ATTRS_13_INDEX_1 = 1;
    public static final int ATTRS_13_INDEX_2 = 2;

    /**
     * ATTRS_23_INDEX_k selects position k of ATTRS_23; for example, INDEX_13 selects 2130970006,
     * the first value that ATTRS_23 shares with ATTRS_57.
     */
    public static final int ATTRS_23_INDEX_0 = 0;
    public static final int ATTRS_23_INDEX_1 = 1;
    public static final int ATTRS_23_INDEX_2 = 2;
    public static final int ATTRS_23_INDEX_3 = 3;
    public static final int ATTRS_23_INDEX_4 = 4;
    public static final int ATTRS_23_INDEX_5 = 5;
    public static final int ATTRS_23_INDEX_6 = 6;
    public static final int ATTRS_23_INDEX_7 = 7;
    public static final int ATTRS_23_INDEX_8 = 8;
    public static final int ATTRS_23_INDEX_9 = 9;
    public static final int ATTRS_23_INDEX_10 = 10;
    public static final int ATTRS_23_INDEX_11 = 11;
    public static final int ATTRS_23_INDEX_12 = 12;
    public static final int ATTRS_23_INDEX_13 = 13;
    public static final int ATTRS_23_INDEX_14 = 14;
    public static final int ATTRS_23_INDEX_15 = 15;
    public static final int ATTRS_23_INDEX_16 = 16;
    public static final int ATTRS_23_INDEX_17 = 17;
    public static final int ATTRS_23_INDEX_18 = 18;
    public static final int ATTRS_23_INDEX_19 = 19;
    public static final int ATTRS_23_INDEX_20 = 20;

    /**
     * Selects 2130968766 in ATTRS_25; ATTRS_25 has no other position constants.
     */
    public static final int ATTRS_25_INDEX_3 = 3;

    /**
     * The run below goes 0, 1, 3 and then on to 37, then 39 to 41, in step with the 42 positions
     * of ATTRS_26.
     */
    public static final int ATTRS_26_INDEX_0 = 0;
    public static final int ATTRS_26_INDEX_1 = 1;
    public static final int ATTRS_26_INDEX_3 = 3;
    public static final int ATTRS_26_INDEX_4 = 4;
    public static final int ATTRS_26_INDEX_5 = 5;
    public static final int ATTRS_26_INDEX_6 = 6;
    public static final int ATTRS_26_INDEX_7 = 7;
    public static final int ATTRS_26_INDEX_8 = 8;
    public static final int ATTRS_26_INDEX_9 = 9;
    public static final int ATTRS_26_INDEX_10 = 10;
    public static final int ATTRS_26_INDEX_11 = 11;
    public static final int ATTRS_26_INDEX_12 = 12;
    public static final int ATTRS_26_INDEX_13 = 13;
    public static final int ATTRS_26_INDEX_14 = 14;
    public static final int ATTRS_26_INDEX_15 = 15;
    public static final int ATTRS_26_INDEX_16 = 16;
    public static final int ATTRS_26_INDEX_17 = 17;
    public static final int ATTRS_26_INDEX_18 = 18;
    public static final int ATTRS_26_INDEX_19 = 19;
    public static final int ATTRS_26_INDEX_20 = 20;
    public static final int ATTRS_26_INDEX_21 = 21;
    public static final int ATTRS_26_INDEX_22 = 22;
    public static final int ATTRS_26_INDEX_23 = 23;
    public static final int ATTRS_26_INDEX_24 = 24;
    public static final int ATTRS_26_INDEX_25 = 25;
    public static final int ATTRS_26_INDEX_26 = 26;
    public static final int ATTRS_26_INDEX_27 = 27;
    public static final int ATTRS_26_INDEX_28 = 28;
    public static final int ATTRS_26_INDEX_29 = 29;
    public static final int ATTRS_26_INDEX_30 = 30;
    public static final int ATTRS_26_INDEX_31 = 31;
    public static final int ATTRS_26_INDEX_32 = 32;
    public static final int ATTRS_26_INDEX_33 = 33;
    public static final int ATTRS_26_INDEX_34 = 34;
    public static final int ATTRS_26_INDEX_35 = 35;
    public static final int ATTRS_26_INDEX_36 = 36;
    public static final int ATTRS_26_INDEX_37 = 37;
    /**
     * Position 39 of ATTRS_26 holds 2130970263, the first value after the 2130970252 and
     * 2130970255 pair.
     */
    public static final int ATTRS_26_INDEX_39 = 39;
    public static final int ATTRS_26_INDEX_40 = 40;
    public static final int ATTRS_26_INDEX_41 = 41;

    /**
     * Each of the seven positions of ATTRS_27; INDEX_4 selects 2130970250.
     */
    public static final int ATTRS_27_INDEX_0 = 0;
    public static final int ATTRS_27_INDEX_1 = 1;
    public static final int ATTRS_27_INDEX_2 = 2;
    public static final int ATTRS_27_INDEX_3 = 3;
    public static final int ATTRS_27_INDEX_4 = 4;
    public static final int ATTRS_27_INDEX_5 = 5;
    public static final int ATTRS_27_INDEX_6 = 6;

    public static final int ATTRS_29_INDEX_0 = 0;
    public static final int ATTRS_29_INDEX_1 = 1;

    /**
     * ATTRS_30_INDEX_1 selects 2130970037, the same value that ATTRS_102_INDEX_0 selects.
     */
    public static final int ATTRS_30_INDEX_0 = 0;
    public static final int ATTRS_30_INDEX_1 = 1;
    public static final int ATTRS_30_INDEX_2 = 2;

    /**
     * Each of the 23 positions of ATTRS_31, from 0 to 22; INDEX_22 selects 2130970506.
     */
    public static final int ATTRS_31_INDEX_0 = 0;
    public static final int ATTRS_31_INDEX_1 = 1;
    public static final int ATTRS_31_INDEX_2 = 2;
    public static final int ATTRS_31_INDEX_3 = 3;
    public static final int ATTRS_31_INDEX_4 = 4;
    public static final int ATTRS_31_INDEX_5 = 5;
    public static final int ATTRS_31_INDEX_6 = 6;
    public static final int ATTRS_31_INDEX_7 = 7;
    public static final int ATTRS_31_INDEX_8 = 8;
    public static final int ATTRS_31_INDEX_9 = 9;
    public static final int ATTRS_31_INDEX_10 = 10;
    public static final int ATTRS_31_INDEX_11 = 11;
    public static final int ATTRS_31_INDEX_12 = 12;
    public static final int ATTRS_31_INDEX_13 = 13;
    public static final int ATTRS_31_INDEX_14 = 14;
    public static final int ATTRS_31_INDEX_15 = 15;
    public static final int ATTRS_31_INDEX_16 = 16;
    public static final int ATTRS_31_INDEX_17 = 17;
    public static final int ATTRS_31_INDEX_18 = 18;
    public static final int ATTRS_31_INDEX_19 = 19;
    public static final int ATTRS_31_INDEX_20 = 20;
    public static final int ATTRS_31_INDEX_21 = 21;
    public static final int ATTRS_31_INDEX_22 = 22;

    public static final int ATTRS_32_INDEX_0 = 0;
    public static final int ATTRS_32_INDEX_1 = 1;

    public static final int ATTRS_45_INDEX_0 = 0;
    public static final int ATTRS_45_INDEX_1 = 1;

    /**
     * Selects 2130968701, the single entry of ATTRS_47.
     */
    public static final int ATTRS_47_INDEX_0 = 0;

    public static final int ATTRS_48_INDEX_0 = 0;
    public static final int ATTRS_48_INDEX_1 = 1;

    /**
     * Each of the three positions of ATTRS_51; INDEX_2 selects 2130969747.
     */
    public static final int ATTRS_51_INDEX_0 = 0;
    public static final int ATTRS_51_INDEX_1 = 1;
    public static final int ATTRS_51_INDEX_2 = 2;

    /**
     * These three positions of ATTRS_57 are not interchangeable with ATTRS_23's constants, since
     * the same values sit at 16 to 18 there.
     */
    public static final int ATTRS_57_INDEX_3 = 3;
    public static final int ATTRS_57_INDEX_4 = 4;
    public static final int ATTRS_57_INDEX_5 = 5;

    public static final int ATTRS_70_INDEX_0 = 0;
    public static final int ATTRS_70_INDEX_1 = 1;
    public static final int ATTRS_70_INDEX_2 = 2;

    /**
     * Positions of ATTRS_71; INDEX_9 selects 2130969632 and INDEX_16 selects 2130970224.
     */
    public static final int ATTRS_71_INDEX_0 = 0;
    public static final int ATTRS_71_INDEX_1 = 1;
    public static final int ATTRS_71_INDEX_2 = 2;
    public static final int ATTRS_71_INDEX_3 = 3;
    public static final int ATTRS_71_INDEX_4 = 4;
    public static final int ATTRS_71_INDEX_5 = 5;
    public static final int ATTRS_71_INDEX_6 = 6;
    public static final int ATTRS_71_INDEX_7 = 7;
    public static final int ATTRS_71_INDEX_8 = 8;
    public static final int ATTRS_71_INDEX_9 = 9;
    public static final int ATTRS_71_INDEX_10 = 10;
    public static final int ATTRS_71_INDEX_11 = 11;
    public static final int ATTRS_71_INDEX_12 = 12;
    public static final int ATTRS_71_INDEX_13 = 13;
    public static final int ATTRS_71_INDEX_14 = 14;
    public static final int ATTRS_71_INDEX_15 = 15;
    public static final int ATTRS_71_INDEX_16 = 16;
    /**
     * Picks up again after 17 and 18; INDEX_19 selects 2130970318 and INDEX_20 selects 2130970319.
     */
    public static final int ATTRS_71_INDEX_19 = 19;
    public static final int ATTRS_71_INDEX_20 = 20;

    /**
     * Each of the three positions of ATTRS_72; INDEX_1 selects 2130970250.
     */
    public static final int ATTRS_72_INDEX_0 = 0;
    public static final int ATTRS_72_INDEX_1 = 1;
    public static final int ATTRS_72_INDEX_2 = 2;

    /**
     * Positions of ATTRS_73 starting at 1; INDEX_1 selects 2130969552.
     */
    public static final int ATTRS_73_INDEX_1 = 1;
    public static final int ATTRS_73_INDEX_2 = 2;
    public static final int ATTRS_73_INDEX_3 = 3;
    public static final int ATTRS_73_INDEX_4 = 4;
    /**
     * INDEX_6 selects 2130970206, and positions 7 to 9 hold 2130970581 to 2130970583.
     */
    public static final int ATTRS_73_INDEX_6 = 6;
    public static final int ATTRS_73_INDEX_7 = 7;
    public static final int ATTRS_73_INDEX_8 = 8;
    public static final int ATTRS_73_INDEX_9 = 9;

    /**
     * Each of the ten positions of ATTRS_74; INDEX_4 selects 2130969866.
     */
    public static final int ATTRS_74_INDEX_0 = 0;
    public static final int ATTRS_74_INDEX_1 = 1;
    public static final int ATTRS_74_INDEX_2 = 2;
    public static final int ATTRS_74_INDEX_3 = 3;
    public static final int ATTRS_74_INDEX_4 = 4;
    public static final int ATTRS_74_INDEX_5 = 5;
    public static final int ATTRS_74_INDEX_6 = 6;
    public static final int ATTRS_74_INDEX_7 = 7;
    public static final int ATTRS_74_INDEX_8 = 8;
    public static final int ATTRS_74_INDEX_9 = 9;

    public static final int ATTRS_75_INDEX_0 = 0;
    public static final int ATTRS_75_INDEX_1 = 1;
    public static final int ATTRS_75_INDEX_2 = 2;
    public static final int ATTRS_75_INDEX_3 = 3;
    public static final int ATTRS_75_INDEX_4 = 4;
    public static final int ATTRS_75_INDEX_5 = 5;
    public static final int ATTRS_75_INDEX_6 = 6;
    public static final int ATTRS_75_INDEX_7 = 7;
    /**
     * After INDEX_7 (2130970224), the run picks up again at 11 and 12, which select 2130970318 and
     * 2130970319.
     */
    public static final int ATTRS_75_INDEX_11 = 11;
    public static final int ATTRS_75_INDEX_12 = 12;

    /**
     * Each of the three positions of ATTRS_76; INDEX_2 selects 2130970548.
     */
    public static final int ATTRS_76_INDEX_0 = 0;
    public static final int ATTRS_76_INDEX_1 = 1;
    public static final int ATTRS_76_INDEX_2 = 2;

    /**
     * ATTRS_78_INDEX_1 selects 2130970548, which is ATTRS_76_INDEX_2 in that longer set.
     */
    public static final int ATTRS_78_INDEX_0 = 0;
    public static final int ATTRS_78_INDEX_1 = 1;

    /**
     * INDEX_0 selects 2130970252 and INDEX_1 selects 2130970255.
     */
    public static final int ATTRS_79_INDEX_0 = 0;
    public static final int ATTRS_79_INDEX_1 = 1;

    /**
     * ATTRS_80 and ATTRS_81 have matching constants, but only INDEX_0 selects different values
     * (16843958 versus 16842804).
     */
    public static final int ATTRS_80_INDEX_0 = 0;
    public static final int ATTRS_80_INDEX_1 = 1;
    public static final int ATTRS_80_INDEX_2 = 2;

    public static final int ATTRS_81_INDEX_0 = 0;
    public static final int ATTRS_81_INDEX_1 = 1;
    public static final int ATTRS_81_INDEX_2 = 2;

    /**
     * Each of the five positions of ATTRS_83; INDEX_3 selects 2130970327.
     */
    public static final int ATTRS_83_INDEX_0 = 0;
    public static final int ATTRS_83_INDEX_1 = 1;
    public static final int ATTRS_83_INDEX_2 = 2;
    public static final int ATTRS_83_INDEX_3 = 3;
    public static final int ATTRS_83_INDEX_4 = 4;

    /**
     * Selects 2130970037, the single entry of ATTRS_102.
     */
    public static final int ATTRS_102_INDEX_0 = 0;

    public static final int ATTRS_106_INDEX_0 = 0;

    public static final int ATTRS_107_INDEX_0 = 0;

    /**
     * Each of the ten positions of ATTRS_109; INDEX_5 selects 2130968939.
     */
    public static final int ATTRS_109_INDEX_0 = 0;
    public static final int ATTRS_109_INDEX_1 = 1;
    public static final int ATTRS_109_INDEX_2 = 2;
    public static final int ATTRS_109_INDEX_3 = 3;
    public static final int ATTRS_109_INDEX_4 = 4;
    public static final int ATTRS_109_INDEX_5 = 5;
    public static final int ATTRS_109_INDEX_6 = 6;
    public static final int ATTRS_109_INDEX_7 = 7;
    public static final int ATTRS_109_INDEX_8 = 8;
    public static final int ATTRS_109_INDEX_9 = 9;

    /**
     * Each of the eight positions of ATTRS_113; INDEX_6 selects 2130969632.
     */
    public static final int ATTRS_113_INDEX_0 = 0;
    public static final int ATTRS_113_INDEX_1 = 1;
    public static final int ATTRS_113_INDEX_2 = 2;
    public static final int ATTRS_113_INDEX_3 = 3;
    public static final int ATTRS_113_INDEX_4 = 4;
    public static final int ATTRS_113_INDEX_5 = 5;
    public static final int ATTRS_113_INDEX_6 = 6;
    public static final int ATTRS_113_INDEX_7 = 7;

    /**
     * Positions of ATTRS_123; INDEX_10 selects 16843108.
     */
    public static final int ATTRS_123_INDEX_0 = 0;
    public static final int ATTRS_123_INDEX_1 = 1;
    public static final int ATTRS_123_INDEX_2 = 2;
    public static final int ATTRS_123_INDEX_3 = 3;
    public static final int ATTRS_123_INDEX_4 = 4;
    public static final int ATTRS_123_INDEX_5 = 5;
    public static final int ATTRS_123_INDEX_6 = 6;
    public static final int ATTRS_123_INDEX_7 = 7;
    public static final int ATTRS_123_INDEX_8 = 8;
    public static final int ATTRS_123_INDEX_9 = 9;
    public static final int ATTRS_123_INDEX_10 = 10;
    /**
     * INDEX_12 selects 2130969734 and INDEX_14 selects 2130970407.
     */
    public static final int ATTRS_123_INDEX_12 = 12;
    public static final int ATTRS_123_INDEX_14 = 14;

    /**
     * Selects 2130970451, the single entry of ATTRS_124.
     */
    public static final int ATTRS_124_INDEX_0 = 0;

    /**
     * ATTRS_125_INDEX_k equals k for positions 0 to 56 and 59 to 66; INDEX_7 selects 2130968726.
     */
    public static final int ATTRS_125_INDEX_0 = 0;
    public static final int ATTRS_125_INDEX_1 = 1;
    public static final int ATTRS_125_INDEX_2 = 2;
    public static final int ATTRS_125_INDEX_3 = 3;
    public static final int ATTRS_125_INDEX_4 = 4;
    public static final int ATTRS_125_INDEX_5 = 5;
    public static final int ATTRS_125_INDEX_6 = 6;
    public static final int ATTRS_125_INDEX_7 = 7;
    public static final int ATTRS_125_INDEX_8 = 8;
    public static final int ATTRS_125_INDEX_9 = 9;
    public static final int ATTRS_125_INDEX_10 = 10;
    public static final int ATTRS_125_INDEX_11 = 11;
    public static final int ATTRS_125_INDEX_12 = 12;
    public static final int ATTRS_125_INDEX_13 = 13;
    public static final int ATTRS_125_INDEX_14 = 14;
    public static final int ATTRS_125_INDEX_15 = 15;
    public static final int ATTRS_125_INDEX_16 = 16;
    public static final int ATTRS_125_INDEX_17 = 17;
    public static final int ATTRS_125_INDEX_18 = 18;
    public static final int ATTRS_125_INDEX_19 = 19;
    public static final int ATTRS_125_INDEX_20 = 20;
    public static final int ATTRS_125_INDEX_21 = 21;
    public static final int ATTRS_125_INDEX_22 = 22;
    public static final int ATTRS_125_INDEX_23 = 23;
    public static final int ATTRS_125_INDEX_24 = 24;
    public static final int ATTRS_125_INDEX_25 = 25;
    public static final int ATTRS_125_INDEX_26 = 26;
    public static final int ATTRS_125_INDEX_27 = 27;
    public static final int ATTRS_125_INDEX_28 = 28;
    public static final int ATTRS_125_INDEX_29 = 29;
    public static final int ATTRS_125_INDEX_30 = 30;
    public static final int ATTRS_125_INDEX_31 = 31;
    public static final int ATTRS_125_INDEX_32 = 32;
    public static final int ATTRS_125_INDEX_33 = 33;
    public static final int ATTRS_125_INDEX_34 = 34;
    public static final int ATTRS_125_INDEX_35 = 35;
    public static final int ATTRS_125_INDEX_36 = 36;
    public static final int ATTRS_125_INDEX_37 = 37;
    public static final int ATTRS_125_INDEX_38 = 38;
    public static final int ATTRS_125_INDEX_39 = 39;
    public static final int ATTRS_125_INDEX_40 = 40;
    public static final int ATTRS_125_INDEX_41 = 41;
    public static final int ATTRS_125_INDEX_42 = 42;
    public static final int ATTRS_125_INDEX_43 = 43;
    public static final int ATTRS_125_INDEX_44 = 44;
    public static final int ATTRS_125_INDEX_45 = 45;
    public static final int ATTRS_125_INDEX_46 = 46;
    public static final int ATTRS_125_INDEX_47 = 47;
    public static final int ATTRS_125_INDEX_48 = 48;
    public static final int ATTRS_125_INDEX_49 = 49;
    public static final int ATTRS_125_INDEX_50 = 50;
    public static final int ATTRS_125_INDEX_51 = 51;
    public static final int ATTRS_125_INDEX_52 = 52;
    public static final int ATTRS_125_INDEX_53 = 53;
    public static final int ATTRS_125_INDEX_54 = 54;
    public static final int ATTRS_125_INDEX_55 = 55;
    public static final int ATTRS_125_INDEX_56 = 56;
    /**
     * Picks up again after 57 and 58; INDEX_59 selects 2130970299 and INDEX_66 selects 2130970335.
     */
    public static final int ATTRS_125_INDEX_59 = 59;
    public static final int ATTRS_125_INDEX_60 = 60;
    public static final int ATTRS_125_INDEX_61 = 61;
    public static final int ATTRS_125_INDEX_62 = 62;
    public static final int ATTRS_125_INDEX_63 = 63;
    public static final int ATTRS_125_INDEX_64 = 64;
    public static final int ATTRS_125_INDEX_65 = 65;
    public static final int ATTRS_125_INDEX_66 = 66;

    /**
     * Each of the three positions of ATTRS_126; INDEX_0 selects 16842804.
     */
    public static final int ATTRS_126_INDEX_0 = 0;
    public static final int ATTRS_126_INDEX_1 = 1;
    public static final int ATTRS_126_INDEX_2 = 2;
}
