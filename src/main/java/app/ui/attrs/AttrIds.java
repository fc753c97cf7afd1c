/*
 * Holds two kinds of fixed data as public static members of an abstract holder class: int index
 * constants and int arrays of ids. An index constant names a position inside an array, so a lookup
 * reads array[index], and that index must stay below the array's length. Nothing here computes
 * anything or changes at run time. The arrays are built once, when the class is initialized, and
 * are then shared by all callers. Every array lists its values in strictly rising order with no
 * repeats, and every index constant lies between 0 and 61.
 */
package app.ui.attrs;

/**
 * <p>Styleable attribute id arrays and the attribute indexes used with them.</p>
 */
public abstract class AttrIds {

    /**
     * Each index constant is a compile-time constant. The compiler copies its value into every
     * class that reads it, so a changed number here reaches a caller only after that caller is
     * recompiled. Reading one of these constants also does not trigger initialization of AttrIds,
     * whereas reading one of the array fields below does.
     */
    public static final int attrIndexA0 = 25;
    public static final int attrIndexA1 = 1;
    public static final int attrIndexA2 = 13;
    /**
     * attrIndexA4 holds the same value as attrIndexA2. The pairs B2/B4, C2/C4 and D2/D4 below also
     * match, at 14, 15 and 16. From E onward the two series part, with attrIndexE2 at 19 and
     * attrIndexE4 at 17, so editing one constant of a pair never updates the other.
     */
    public static final int attrIndexA4 = 13;
    public static final int attrIndexA5 = 23;
    public static final int attrIndexB0 = 26;
    public static final int attrIndexB2 = 14;
    public static final int attrIndexB4 = 14;
    public static final int attrIndexB5 = 24;
    public static final int attrIndexC0 = 27;
    public static final int attrIndexC1 = 0;
    public static final int attrIndexC2 = 15;
    public static final int attrIndexC4 = 15;
    public static final int attrIndexC5 = 25;
    /**
     * attrIndexD to attrIndexJ count 0 to 6, one per letter. A second unsuffixed run starts again
     * at 0 with attrIndexN and climbs to attrIndexY at 11. Constants with equal values, such as
     * attrIndexD and attrIndexN, are indistinguishable to the compiler and at any lookup.
     */
    public static final int attrIndexD = 0;
    public static final int attrIndexD0 = 28;
    public static final int attrIndexD1 = 1;
    public static final int attrIndexD2 = 16;
    public static final int attrIndexD4 = 16;
    public static final int attrIndexD5 = 26;
    public static final int attrIndexE = 1;
    public static final int attrIndexE0 = 29;
    public static final int attrIndexE1 = 2;
    public static final int attrIndexE2 = 19;
    public static final int attrIndexE4 = 17;
    public static final int attrIndexE5 = 27;
    public static final int attrIndexF = 2;
    public static final int attrIndexF0 = 30;
    public static final int attrIndexF1 = 3;
    public static final int attrIndexF2 = 20;
    public static final int attrIndexF3 = 0;
    public static final int attrIndexF4 = 18;
    public static final int attrIndexF5 = 28;
    public static final int attrIndexG = 3;
    public static final int attrIndexG0 = 31;
    public static final int attrIndexG1 = 4;
    public static final int attrIndexG4 = 19;
    public static final int attrIndexG5 = 29;
    public static final int attrIndexH = 4;
    public static final int attrIndexH0 = 32;
    public static final int attrIndexH1 = 5;
    public static final int attrIndexH3 = 0;
    public static final int attrIndexH4 = 20;
    public static final int attrIndexH5 = 30;
    public static final int attrIndexI = 5;
    public static final int attrIndexI0 = 33;
    public static final int attrIndexI1 = 6;
    public static final int attrIndexI4 = 21;
    public static final int attrIndexI5 = 31;
    public static final int attrIndexJ = 6;
    public static final int attrIndexJ0 = 34;
    public static final int attrIndexJ1 = 7;
    public static final int attrIndexJ4 = 22;
    public static final int attrIndexJ5 = 32;
    public static final int attrIndexK0 = 35;
    public static final int attrIndexK1 = 8;
    public static final int attrIndexK3 = 0;
    public static final int attrIndexK4 = 23;
    public static final int attrIndexK5 = 33;
    public static final int attrIndexL0 = 36;
    public static final int attrIndexL1 = 9;
    public static final int attrIndexL2 = 0;
    public static final int attrIndexL3 = 1;
    public static final int attrIndexL4 = 24;
    public static final int attrIndexL5 = 34;
    /**
     * attrIndexM0 jumps to 38 while attrIndexL0 above is 36, and no 0-suffixed constant takes 37.
     * The run is therefore not a plain count, and each value has to be checked against the array
     * it indexes rather than derived from its neighbour.
     */
    public static final int attrIndexM0 = 38;
    public static final int attrIndexM1 = 10;
    public static final int attrIndexM2 = 1;
    public static final int attrIndexM3 = 2;
    public static final int attrIndexM5 = 35;
    public static final int attrIndexN = 0;
    public static final int attrIndexN0 = 39;
    public static final int attrIndexN1 = 11;
    public static final int attrIndexN3 = 3;
    public static final int attrIndexN4 = 0;
    public static final int attrIndexN5 = 36;
    public static final int attrIndexO = 1;
    public static final int attrIndexO0 = 40;
    public static final int attrIndexO1 = 12;
    public static final int attrIndexO2 = 0;
    public static final int attrIndexO3 = 4;
    public static final int attrIndexO4 = 1;
    public static final int attrIndexO5 = 37;
    public static final int attrIndexP = 2;
    public static final int attrIndexP1 = 15;
    public static final int attrIndexP2 = 1;
    public static final int attrIndexP3 = 5;
    public static final int attrIndexP4 = 2;
    public static final int attrIndexP5 = 38;
    public static final int attrIndexQ = 3;
    /**
     * attrIndexQ0 drops back to 0 after attrIndexO0 at 40. attrIndexY0 and attrIndexSmallC0
     * further down also hold 0, so three 0-suffixed constants all address the first slot. A first
     * slot exists only in a non-empty array.
     */
    public static final int attrIndexQ0 = 0;
    public static final int attrIndexQ1 = 16;
    public static final int attrIndexQ3 = 6;
    public static final int attrIndexQ4 = 3;
    public static final int attrIndexQ5 = 39;
    public static final int attrIndexR = 4;
    public static final int attrIndexR0 = 1;
    public static final int attrIndexR2 = 0;
    public static final int attrIndexR3 = 7;
    public static final int attrIndexR4 = 4;
    public static final int attrIndexR5 = 40;
    public static final int attrIndexS = 5;
    public static final int attrIndexS0 = 2;
    public static final int attrIndexS1 = 0;
    public static final int attrIndexS2 = 1;
    public static final int attrIndexS3 = 8;
    public static final int attrIndexS4 = 5;
    public static final int attrIndexS5 = 41;
    public static final int attrIndexT = 6;
    public static final int attrIndexT0 = 3;
    public static final int attrIndexT3 = 9;
    public static final int attrIndexT4 = 6;
    public static final int attrIndexT5 = 42;
    public static final int attrIndexU = 7;
    public static final int attrIndexU0 = 4;
    public static final int attrIndexU1 = 0;
    public static final int attrIndexU2 = 0;
    public static final int attrIndexU4 = 7;
    public static final int attrIndexU5 = 43;
    public static final int attrIndexV = 8;
    public static final int attrIndexV0 = 5;
    public static final int attrIndexV1 = 1;
    public static final int attrIndexV2 = 1;
    public static final int attrIndexV4 = 8;
    public static final int attrIndexV5 = 44;
    public static final int attrIndexW = 9;
    public static final int attrIndexW0 = 6;
    public static final int attrIndexW4 = 9;
    public static final int attrIndexW5 = 45;
    public static final int attrIndexX = 10;
    public static final int attrIndexX2 = 0;
    public static final int attrIndexX4 = 10;
    public static final int attrIndexX5 = 46;
    public static final int attrIndexY = 11;
    public static final int attrIndexY0 = 0;
    public static final int attrIndexY2 = 1;
    public static final int attrIndexY3 = 0;
    public static final int attrIndexY4 = 12;
    public static final int attrIndexY5 = 47;
    public static final int attrIndexZ0 = 1;
    public static final int attrIndexZ1 = 0;
    public static final int attrIndexZ2 = 2;
    public static final int attrIndexZ3 = 1;
    public static final int attrIndexZ4 = 14;
    public static final int attrIndexZ5 = 48;
    /**
     * The lower-case-named constants follow the same rules as the upper-case ones, and their
     * values overlap freely with them. For example, attrIndexSmallA1, attrIndexSmallA4 and
     * attrIndexF all hold 2.
     */
    public static final int attrIndexSmallA1 = 2;
    public static final int attrIndexSmallA2 = 1;
    public static final int attrIndexSmallA4 = 2;
    /**
     * The 6-suffixed values start here at 49 and rise to attrIndexSmallK6 at 61. The run skips 52
     * and 53 between attrIndexSmallC6 at 51 and attrIndexSmallD6 at 54.
     */
    public static final int attrIndexSmallA6 = 49;
    public static final int attrIndexSmallB1 = 3;
    public static final int attrIndexSmallB2 = 2;
    public static final int attrIndexSmallB4 = 3;
    public static final int attrIndexSmallB5 = 0;
    public static final int attrIndexSmallB6 = 50;
    public static final int attrIndexSmallC0 = 0;
    public static final int attrIndexSmallC1 = 4;
    public static final int attrIndexSmallC4 = 4;
    public static final int attrIndexSmallC6 = 51;
    public static final int attrIndexSmallD0 = 2;
    public static final int attrIndexSmallD1 = 5;
    public static final int attrIndexSmallD4 = 5;
    public static final int attrIndexSmallD5 = 0;
    public static final int attrIndexSmallD6 = 54;
    public static final int attrIndexSmallE0 = 3;
    public static final int attrIndexSmallE1 = 6;
    public static final int attrIndexSmallE3 = 0;
    public static final int attrIndexSmallE4 = 6;
    public static final int attrIndexSmallE5 = 1;
    public static final int attrIndexSmallE6 = 55;
    public static final int attrIndexSmallF0 = 4;
    public static final int attrIndexSmallF1 = 7;
    public static final int attrIndexSmallF3 = 1;
    public static final int attrIndexSmallF4 = 7;
    public static final int attrIndexSmallF5 = 2;
    public static final int attrIndexSmallF6 = 56;
    public static final int attrIndexSmallG0 = 5;
    public static final int attrIndexSmallG1 = 8;
    public static final int attrIndexSmallG3 = 2;
    public static final int attrIndexSmallG5 = 3;
    public static final int attrIndexSmallG6 = 57;
    public static final int attrIndexSmallH0 = 6;
    public static final int attrIndexSmallH1 = 9;
    public static final int attrIndexSmallH3 = 3;
    public static final int attrIndexSmallH5 = 4;
    public static final int attrIndexSmallH6 = 58;
    public static final int attrIndexSmallI0 = 7;
    public static final int attrIndexSmallI1 = 10;
    public static final int attrIndexSmallI3 = 4;
    public static final int attrIndexSmallI5 = 5;
    public static final int attrIndexSmallI6 = 59;
    public static final int attrIndexSmallJ0 = 8;
    public static final int attrIndexSmallJ1 = 11;
    public static final int attrIndexSmallJ3 = 5;
    public static final int attrIndexSmallJ5 = 6;
    public static final int attrIndexSmallJ6 = 60;
    public static final int attrIndexSmallK0 = 9;
    public static final int attrIndexSmallK1 = 12;
    public static final int attrIndexSmallK3 = 6;
    public static final int attrIndexSmallK5 = 7;
    /**
     * 61 is the largest index in this class. Of the arrays below, only styleableIdsUpperB (125
     * entries) and styleableIdsC5 (62 entries) have a position 61. In styleableIdsC5 that position
     * is the last element, 2130969368. In every other array an index of 61 throws
     * ArrayIndexOutOfBoundsException.
     */
    public static final int attrIndexSmallK6 = 61;
    public static final int attrIndexSmallL = 0;
    public static final int attrIndexSmallL0 = 10;
    public static final int attrIndexSmallL1 = 13;
    public static final int attrIndexSmallL2 = 0;
    public static final int attrIndexSmallL3 = 7;
    public static final int attrIndexSmallL5 = 8;
    public static final int attrIndexSmallM = 1;
    public static final int attrIndexSmallM0 = 11;
    public static final int attrIndexSmallM1 = 14;
    public static final int attrIndexSmallM3 = 8;
    public static final int attrIndexSmallM5 = 9;
    /**
     * attrIndexSmallM6 falls back to 0 after the run that ended at 61. attrIndexSmallN6 and
     * attrIndexSmallO6 continue with 1 and 2, so a 6 in the name does not bound the value.
     */
    public static final int attrIndexSmallM6 = 0;
    public static final int attrIndexSmallN = 2;
    public static final int attrIndexSmallN0 = 12;
    public static final int attrIndexSmallN1 = 15;
    public static final int attrIndexSmallN2 = 0;
    public static final int attrIndexSmallN3 = 9;
    public static final int attrIndexSmallN4 = 0;
    public static final int attrIndexSmallN5 = 10;
    public static final int attrIndexSmallN6 = 1;
    public static final int attrIndexSmallO = 3;
    public static final int attrIndexSmallO0 = 13;
    public static final int attrIndexSmallO1 = 16;
    public static final int attrIndexSmallO2 = 1;
    public static final int attrIndexSmallO3 = 10;
    public static final int attrIndexSmallO4 = 1;
    public static final int attrIndexSmallO5 = 11;
    public static final int attrIndexSmallO6 = 2;
    public static final int attrIndexSmallP = 4;
    public static final int attrIndexSmallP0 = 14;
    public static final int attrIndexSmallP2 = 2;
    public static final int attrIndexSmallP3 = 11;
    public static final int attrIndexSmallP4 = 2;
    public static final int attrIndexSmallP5 = 12;
    public static final int attrIndexSmallQ = 5;
    public static final int attrIndexSmallQ0 = 15;
    public static final int attrIndexSmallQ1 = 0;
    public static final int attrIndexSmallQ2 = 3;
    public static final int attrIndexSmallQ3 = 12;
    public static final int attrIndexSmallQ4 = 3;
    public static final int attrIndexSmallQ5 = 13;
    public static final int attrIndexSmallR = 6;
    public static final int attrIndexSmallR0 = 16;
    public static final int attrIndexSmallR1 = 1;
    public static final int attrIndexSmallR2 = 4;
    public static final int attrIndexSmallR3 = 13;
    public static final int attrIndexSmallR4 = 4;
    public static final int attrIndexSmallR5 = 14;
    public static final int attrIndexSmallS = 7;
    public static final int attrIndexSmallS0 = 17;
    public static final int attrIndexSmallS2 = 5;
    public static final int attrIndexSmallS3 = 14;
    public static final int attrIndexSmallS4 = 5;
    public static final int attrIndexSmallS5 = 15;
    public static final int attrIndexSmallT0 = 18;
    public static final int attrIndexSmallT2 = 6;
    public static final int attrIndexSmallT3 = 15;
    public static final int attrIndexSmallT4 = 6;
    public static final int attrIndexSmallT5 = 16;
    public static final int attrIndexSmallU0 = 19;
    public static final int attrIndexSmallU2 = 7;
    public static final int attrIndexSmallU3 = 16;
    public static final int attrIndexSmallU4 = 7;
    public static final int attrIndexSmallU5 = 17;
    public static final int attrIndexSmallV = 0;
    public static final int attrIndexSmallV0 = 20;
    public static final int attrIndexSmallV2 = 8;
    public static final int attrIndexSmallV3 = 17;
    public static final int attrIndexSmallV4 = 8;
    public static final int attrIndexSmallV5 = 18;
    public static final int attrIndexSmallW = 1;
    public static final int attrIndexSmallW0 = 21;
    public static final int attrIndexSmallW2 = 9;
    public static final int attrIndexSmallW3 = 18;
    public static final int attrIndexSmallW4 = 9;
    public static final int attrIndexSmallW5 = 19;
    public static final int attrIndexSmallX0 = 22;
    public static final int attrIndexSmallX2 = 10;
    public static final int attrIndexSmallX3 = 19;
    public static final int attrIndexSmallX4 = 10;
    public static final int attrIndexSmallX5 = 20;
    public static final int attrIndexSmallY0 = 23;
    public static final int attrIndexSmallY2 = 11;
    public static final int attrIndexSmallY3 = 20;
    public static final int attrIndexSmallY4 = 11;
    public static final int attrIndexSmallY5 = 21;
    public static final int attrIndexSmallZ0 = 24;
    public static final int attrIndexSmallZ1 = 0;
    public static final int attrIndexSmallZ2 = 12;
    public static final int attrIndexSmallZ4 = 12;
    /**
     * The 5-suffixed constants also form two runs. attrIndexSmallB5 and attrIndexSmallD5 both
     * start at 0, and that run ends here at 22. attrIndexA5 through attrIndexZ5 carry on from 23
     * to 48.
     */
    public static final int attrIndexSmallZ5 = 22;
    /**
     * The 29 entries give positions 0 to 28. As a worked lookup, styleableIdsA[25] is 2130969362
     * and styleableIdsA[28] is the last value, 2130969469, while index 29 would throw. The final
     * modifier fixes only the field's reference, not the elements. A write into an element is seen
     * by every reader, because all of them share this one array object.
     */
    public static final int[] styleableIdsA = {
            2130968637, 2130968644, 2130968645, 2130968820, 2130968821, 2130968822, 2130968823, 2130968824,
            2130968825, 2130968862, 2130968881, 2130968882, 2130968908, 2130968997, 2130969003, 2130969009,
            2130969010, 2130969013, 2130969027, 2130969042, 2130969159, 2130969232, 2130969275, 2130969282,
            2130969283, 2130969362, 2130969365, 2130969459, 2130969469,
    };
    /**
     * A one-element array, so only index 0 is in range, and any larger index fails at the lookup.
     */
    public static final int[] styleableIdsB = {
            16842931,
    };
    /**
     * Also one element. Its value 16843071 is also the first entry of styleableIdsA0 and the
     * fourth entry of styleableIdsQ6, but the three arrays are separate objects.
     */
    public static final int[] styleableIdsC = {
            16843071,
    };
    /**
     * A zero-length array with no valid index at all. styleableIdsD[0] throws
     * ArrayIndexOutOfBoundsException, its length reads 0, and a loop over it runs zero times.
     */
    public static final int[] styleableIdsD = {};
    /**
     * Five of its six values also appear in styleableIdsA; only 2130968771 does not. A shared
     * value sits at a different position in each array. For example, 2130968997 is at position 3
     * here and at position 13 in styleableIdsA, so an index valid for one array picks a different
     * value in the other.
     */
    public static final int[] styleableIdsE = {
            2130968637, 2130968644, 2130968771, 2130968997, 2130969365, 2130969469,
    };
    public static final int[] styleableIdsF = {
            2130968928, 2130969028,
    };
    public static final int[] styleableIdsG = {
            16842994, 2130968691, 2130968692, 2130969147, 2130969148, 2130969229, 2130969326, 2130969328,
    };
    public static final int[] styleableIdsH = {
            16843036, 16843156, 16843157, 16843158, 16843532, 16843533,
    };
    public static final int[] styleableIdsI = {
            16842960, 16843161,
    };
    /**
     * 16843161 appears in three arrays: it is the first value here, the last value of
     * styleableIdsI above, and the only value of styleableIdsI4 further down.
     */
    public static final int[] styleableIdsJ = {
            16843161, 16843849, 16843850, 16843851,
    };
    public static final int[] styleableIdsK = {
            16842964, 16843919, 16844096, 2130968908, 2130968929, 2130969135, 2130969136, 2130969356,
    };
    public static final int[] styleableIdsT = {
            2130969350, 2130969351, 2130969353, 2130969354,
    };
    public static final int[] styleableIdsU = {
            2130969132, 2130969133,
    };
    public static final int[] styleableIdsX = {
            16843033, 2130969341, 2130969457, 2130969458,
    };
    public static final int[] styleableIdsY = {
            16843074, 2130969454, 2130969455, 2130969456,
    };
    public static final int[] styleableIdsZ = {
            16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667,
    };
    public static final int[] styleableIdsUpperA = {
            16842804, 2130968631, 2130968632, 2130968633, 2130968634, 2130968635, 2130968892, 2130968893,
            2130968894, 2130968895, 2130968897, 2130968898, 2130968899, 2130968900, 2130968951, 2130968973,
            2130968982, 2130969064, 2130969140, 2130969408, 2130969436,
    };
    /**
     * The largest array in the class, with 125 entries at positions 0 to 124. Position 61 holds
     * 2130968880. Inserting or removing an entry shifts every later position by one, so any index
     * used with this array at or beyond the edit would have to move by the same amount.
     */
    public static final int[] styleableIdsUpperB = {
            16842839, 16842926, 2130968576, 2130968577, 2130968578, 2130968579, 2130968580, 2130968581,
            2130968582, 2130968583, 2130968584, 2130968585, 2130968586, 2130968587, 2130968588, 2130968590,
            2130968591, 2130968592, 2130968593, 2130968594, 2130968595, 2130968596, 2130968597, 2130968598,
            2130968599, 2130968600, 2130968601, 2130968602, 2130968603, 2130968604, 2130968605, 2130968606,
            2130968610, 2130968611, 2130968612, 2130968613, 2130968614, 2130968630, 2130968667, 2130968684,
            2130968685, 2130968686, 2130968687, 2130968688, 2130968694, 2130968695, 2130968718, 2130968725,
            2130968777, 2130968778, 2130968779, 2130968780, 2130968781, 2130968782, 2130968783, 2130968790,
            2130968791, 2130968798, 2130968834, 2130968878, 2130968879, 2130968880, 2130968883, 2130968885,
            2130968902, 2130968903, 2130968905, 2130968906, 2130968907, 2130969009, 2130969026, 2130969143,
            2130969144, 2130969145, 2130969146, 2130969149, 2130969150, 2130969151, 2130969152, 2130969153,
            2130969154, 2130969155, 2130969156, 2130969157, 2130969253, 2130969254, 2130969255, 2130969274,
            2130969276, 2130969287, 2130969289, 2130969290, 2130969291, 2130969310, 2130969311, 2130969312,
            2130969313, 2130969338, 2130969339, 2130969375, 2130969419, 2130969421, 2130969422, 2130969423,
            2130969425, 2130969426, 2130969427, 2130969428, 2130969431, 2130969432, 2130969472, 2130969473,
            2130969475, 2130969476, 2130969513, 2130969522, 2130969523, 2130969524, 2130969525, 2130969526,
            2130969527, 2130969528, 2130969529, 2130969530, 2130969531,
    };
    public static final int[] styleableIdsUpperC = {
            2130968638, 2130968648, 2130968650, 2130969011, 2130969203, 2130969236, 2130969512,
    };
    /**
     * The last three values equal the whole of styleableIdsE2, but they sit at positions 8 to 10
     * here and 0 to 2 there. An index valid for one array therefore does not select the same value
     * in the other.
     */
    public static final int[] styleableIdsUpperK = {
            2130968646, 2130968908, 2130968939, 2130968940, 2130968941, 2130968942, 2130968943, 2130969004,
            2130969247, 2130969249, 2130969250,
    };
    public static final int[] styleableIdsUpperL = {
            2130968646, 2130968908, 2130969034, 2130969037, 2130969039, 2130969040, 2130969043, 2130969055,
            2130969056, 2130969057, 2130969063, 2130969210,
    };
    public static final int[] styleableIdsUpperM = {
            16843840, 2130968646, 2130968657, 2130968658, 2130968659, 2130968660, 2130968661, 2130968663,
            2130968664, 2130968665, 2130968991, 2130969315, 2130969318,
    };
    public static final int[] styleableIdsUpperZ = {
            2130968615,
    };
    public static final int[] styleableIdsA0 = {
            16843071, 16843072, 2130968709, 2130968710, 2130968711, 2130968713, 2130968714, 2130968715,
            2130968826, 2130968827, 2130968828, 2130968829, 2130968830,
    };
    public static final int[] styleableIdsB0 = {
            16842804, 16842904, 16842923, 16843039, 16843087, 16843237, 2130968721, 2130968722, 2130968723,
            2130968724, 2130968726, 2130968727, 2130968728, 2130968730, 2130968731, 2130968732, 2130968733,
            2130968734, 2130968735, 2130968736, 2130968741, 2130968742, 2130968743, 2130968745, 2130968764,
            2130968765, 2130968766, 2130968767, 2130968768, 2130968769, 2130968770, 2130968919, 2130969002,
            2130969014, 2130969018, 2130969299, 2130969315, 2130969318, 2130969323, 2130969433, 2130969441,
    };
    public static final int[] styleableIdsUpperP0 = {
            2130968720, 2130968737, 2130968738, 2130968739, 2130969314, 2130969329, 2130969330,
    };
    public static final int[] styleableIdsUpperX0 = {
            2130968774, 2130968775, 2130968831, 2130968930, 2130968931, 2130968932, 2130968933, 2130968934,
            2130968935, 2130968936, 2130969206, 2130969305, 2130969307, 2130969357, 2130969459, 2130969460,
            2130969471,
    };
    public static final int[] styleableIdsSmallP1 = {
            2130969076, 2130969077,
    };
    /**
     * Its first value 16843173 is also the first value of styleableIdsD2. The remaining four
     * entries give positions 1 to 4.
     */
    public static final int[] styleableIdsSmallS1 = {
            16843173, 16843551, 16844359, 2130968616, 2130969060,
    };
    public static final int[] styleableIdsSmallT1 = {
            16843015, 2130968689, 2130968696, 2130968697,
    };
    public static final int[] styleableIdsSmallU1 = {
            2130969059, 2130969355,
    };
    /**
     * Its first value 16842931 equals the only value of styleableIdsB and the first value of
     * styleableIdsG2. The six entries after it occupy positions 1 to 6.
     */
    public static final int[] styleableIdsSmallV1 = {
            16842931, 2130969073, 2130969074, 2130969075, 2130969120, 2130969129, 2130969130,
    };
    public static final int[] styleableIdsSmallW1 = {
            2130968627, 2130968628, 2130968651, 2130968776, 2130968896, 2130968990, 2130969337, 2130969444,
    };
    public static final int[] styleableIdsSmallX1 = {
            2130968908, 2130968937, 2130969002, 2130969323, 2130969327,
    };
    public static final int[] styleableIdsSmallY1 = {
            2130968655, 2130968656,
    };
    public static final int[] styleableIdsB1 = {
            16842766, 2130968646, 2130968647, 2130968666, 2130968908, 2130968919, 2130968944, 2130968945,
            2130969002, 2130969012, 2130969205, 2130969281, 2130969299, 2130969315, 2130969318, 2130969323,
            2130969508,
    };
    public static final int[] styleableIdsR1 = {
            2130968655,
    };
    public static final int[] styleableIdsT1 = {
            2130969051, 2130969142,
    };
    /**
     * Seven consecutive values, so each value equals 2130968974 plus its position. For example,
     * position 6 gives 2130968980, the last entry.
     */
    public static final int[] styleableIdsW1 = {
            2130968974, 2130968975, 2130968976, 2130968977, 2130968978, 2130968979, 2130968980,
    };
    public static final int[] styleableIdsX1 = {
            16844082, 16844083, 16844095, 16844143, 16844144, 2130968972, 2130968981, 2130968982, 2130968983,
            2130969497,
    };
    public static final int[] styleableIdsY1 = {
            16843017, 16843264, 2130968984,
    };
    public static final int[] styleableIdsC2 = {
            16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048,
            16844049, 16844050, 16844051,
    };
    public static final int[] styleableIdsD2 = {
            16843173, 16844052,
    };
    public static final int[] styleableIdsE2 = {
            2130969247, 2130969249, 2130969250,
    };
    public static final int[] styleableIdsF2 = {
            16842927, 16842948, 16843046, 16843047, 16843048, 2130968882, 2130968884, 2130969209, 2130969322,
    };
    public static final int[] styleableIdsG2 = {
            16842931, 16842996, 16842997, 16843137,
    };
    public static final int[] styleableIdsH2 = {
            16843436, 16843437,
    };
    /**
     * Four consecutive values, so value equals 2130968639 plus position for positions 0 to 3.
     * styleableIdsJ2 below follows the same pattern from 2130969180 across its five entries.
     */
    public static final int[] styleableIdsI2 = {
            2130968639, 2130968640, 2130968641, 2130968642,
    };
    public static final int[] styleableIdsJ2 = {
            2130969180, 2130969181, 2130969182, 2130969183, 2130969184,
    };
    public static final int[] styleableIdsK2 = {
            16843296,
    };
    public static final int[] styleableIdsM2 = {
            16842964, 16843191, 16843192, 16843193, 16843194, 16843237, 2130968646, 2130968647, 2130968841,
            2130968908, 2130969013, 2130969015, 2130969016, 2130969017, 2130969019, 2130969020, 2130969299,
            2130969315, 2130969318, 2130969358, 2130969359,
    };
    public static final int[] styleableIdsG2Upper = {
            2130968719, 2130969314, 2130969330,
    };
    public static final int[] styleableIdsH2Upper = {
            16843277, 2130968868, 2130968869, 2130968870, 2130968871, 2130969288, 2130969533, 2130969534,
            2130969535,
    };
    public static final int[] styleableIdsI2Upper = {
            16843191, 16843192, 16843193, 16843194, 2130969035, 2130969044, 2130969045, 2130969052,
            2130969053, 2130969057,
    };
    public static final int[] styleableIdsJ2Upper = {
            16843237, 2130968712, 2130968721, 2130968723, 2130969299, 2130969315, 2130969318, 2130969352,
            2130969358, 2130969359,
    };
    public static final int[] styleableIdsK2Upper = {
            2130968696, 2130969509,
    };
    /**
     * Holds the same two values, in the same order, as styleableIdsK2Upper directly above, but as
     * a separate array object. 2130969509 is also the only entry of styleableIdsK4.
     */
    public static final int[] styleableIdsN2 = {
            2130968696, 2130969509,
    };
    /**
     * The adjacent pair 2130969315, 2130969318 also appears, in this order, in styleableIdsUpperM,
     * styleableIdsB0, styleableIdsB1, styleableIdsM2, styleableIdsJ2Upper, styleableIdsUpperU3 and
     * styleableIdsC5. Each time it sits at other positions, for example 36 and 37 in
     * styleableIdsB0. Here it is at 0 and 1.
     */
    public static final int[] styleableIdsQ2 = {
            2130969315, 2130969318,
    };
    public static final int[] styleableIdsT2 = {
            16844159, 2130969140,
    };
    /**
     * Contains both values of styleableIdsT2, after an extra leading 16842804. Each of them sits
     * one position later here: 2130969140 is at 1 in styleableIdsT2 and at 2 in this array.
     */
    public static final int[] styleableIdsW2 = {
            16842804, 16844159, 2130969140,
    };
    public static final int[] styleableIdsA3 = {
            16842766, 16842960, 16843156, 16843230, 16843231, 16843232,
    };
    public static final int[] styleableIdsB3 = {
            16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233, 16843234,
            16843235, 16843236, 16843237, 16843375, 2130968589, 2130968607, 2130968609, 2130968617, 2130968819,
            2130969019, 2130969020, 2130969237, 2130969321, 2130969478,
    };
    public static final int[] styleableIdsC3 = {
            16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130969280, 2130969360,
    };
    public static final int[] styleableIdsD3 = {
            16842964, 16842973, 16843039, 2130968908, 2130968996, 2130969034, 2130969036, 2130969038,
            2130969039, 2130969040, 2130969041, 2130969044, 2130969045, 2130969046, 2130969047, 2130969048,
            2130969049, 2130969050, 2130969054, 2130969057, 2130969210,
    };
    public static final int[] styleableIdsZ3 = {
            16843126, 16843465, 2130969244,
    };
    public static final int[] styleableIdsUpperA3 = {
            2130969349,
    };
    public static final int[] styleableIdsUpperB3 = {
            2130969511,
    };
    public static final int[] styleableIdsUpperC3 = {
            2130969246, 2130969252,
    };
    public static final int[] styleableIdsUpperD3 = {
            16842948, 16842987, 16842993, 2130968946, 2130968947, 2130968948, 2130968949, 2130968950,
            2130969072, 2130969297, 2130969336, 2130969342,
    };
    public static final int[] styleableIdsUpperE3 = {
            2130969029,
    };
    public static final int[] styleableIdsUpperG3 = {
            2130968662,
    };
    public static final int[] styleableIdsUpperI3 = {
            16842970, 16843039, 16843296, 16843364, 2130968764, 2130968811, 2130968873, 2130968993,
            2130969023, 2130969069, 2130969284, 2130969285, 2130969308, 2130969309, 2130969361, 2130969369,
            2130969515,
    };
    /**
     * Ten entries starting at 2130968836, with 2130968841 left out. Value equals 2130968836 plus
     * position for positions 0 to 4, and is one higher for positions 5 to 9. For example, position
     * 5 holds 2130968842.
     */
    public static final int[] styleableIdsUpperJ3 = {
            2130968836, 2130968837, 2130968838, 2130968839, 2130968840, 2130968842, 2130968843, 2130968844,
            2130968845, 2130968846,
    };
    public static final int[] styleableIdsUpperU3 = {
            2130969315, 2130969318, 2130969358, 2130969359,
    };
    public static final int[] styleableIdsUpperV3 = {
            16842766, 16842788, 16843078, 16843486, 16843487, 2130968994, 2130968995, 2130969061, 2130969062,
            2130969445, 2130969446, 2130969447, 2130969451, 2130969452, 2130969453, 2130969483, 2130969484,
            2130969485, 2130969486,
    };
    public static final int[] styleableIdsUpperW3 = {
            2130969333, 2130969334, 2130969335,
    };
    public static final int[] styleableIdsUpperX3 = {
            16843039, 2130968608, 2130968622, 2130968643, 2130968646, 2130968647, 2130968908, 2130969201,
    };
    public static final int[] styleableIdsG4 = {
            16842930, 16843126, 16843131, 16843362, 2130969275,
    };
    /**
     * Holds the same six values, in the same order, as styleableIdsH above. The two are still
     * distinct array objects, so an element written in one is not seen in the other.
     */
    public static final int[] styleableIdsH4 = {
            16843036, 16843156, 16843157, 16843158, 16843532, 16843533,
    };
    public static final int[] styleableIdsI4 = {
            16843161,
    };
    public static final int[] styleableIdsJ4 = {
            16843044, 16843045, 16843074, 2130969325, 2130969340, 2130969373, 2130969374, 2130969376,
            2130969448, 2130969449, 2130969450, 2130969482, 2130969487, 2130969488,
    };
    public static final int[] styleableIdsK4 = {
            2130969509,
    };
    public static final int[] styleableIdsL4 = {
            16842754, 16842994, 16843087,
    };
    /**
     * Twenty-five entries. Value equals 2130969377 plus position only for positions 0 to 21, which
     * end at 2130969398. 2130969399 is absent, so positions 22 to 24 hold 2130969400 to
     * 2130969402, one more than that sum gives.
     */
    public static final int[] styleableIdsM4 = {
            2130969377, 2130969378, 2130969379, 2130969380, 2130969381, 2130969382, 2130969383, 2130969384,
            2130969385, 2130969386, 2130969387, 2130969388, 2130969389, 2130969390, 2130969391, 2130969392,
            2130969393, 2130969394, 2130969395, 2130969396, 2130969397, 2130969398, 2130969400, 2130969401,
            2130969402,
    };
    /**
     * Its last four values, at positions 12 to 15, are 2130968973, 2130968982, 2130969408 and
     * 2130969436. All four also appear in styleableIdsUpperA, at positions 15, 16, 19 and 20,
     * because two other values sit between the second and third there.
     */
    public static final int[] styleableIdsUpperM4 = {
            16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107,
            16843108, 16843692, 16844165, 2130968973, 2130968982, 2130969408, 2130969436,
    };
    public static final int[] styleableIdsA5 = {
            2130969434,
    };
    /**
     * Sixty-two entries at positions 0 to 61, making this one of only two arrays that reach the
     * largest index constant, 61. styleableIdsC5[61] is 2130969368, and index 62 would throw.
     */
    public static final int[] styleableIdsC5 = {
            16842766, 16842906, 16843088, 2130968672, 2130968673, 2130968674, 2130968675, 2130968676,
            2130968677, 2130968678, 2130968679, 2130968680, 2130968681, 2130968682, 2130968847, 2130968848,
            2130968849, 2130968850, 2130968851, 2130968852, 2130968911, 2130968912, 2130968913, 2130968914,
            2130968915, 2130968916, 2130968921, 2130968922, 2130968923, 2130968924, 2130968925, 2130968926,
            2130968927, 2130968998, 2130968999, 2130969000, 2130969001, 2130969005, 2130969006, 2130969007,
            2130969008, 2130969256, 2130969257, 2130969258, 2130969259, 2130969260, 2130969269, 2130969270,
            2130969271, 2130969277, 2130969278, 2130969279, 2130969315, 2130969318, 2130969344, 2130969345,
            2130969346, 2130969347, 2130969348, 2130969366, 2130969367, 2130969368,
    };
    public static final int[] styleableIdsL6 = {
            16842804, 2130968917, 2130968918,
    };
    /**
     * Thirty entries at positions 0 to 29. The six consecutive values 2130968820 to 2130968825 sit
     * at positions 5 to 10 here and at positions 3 to 8 in styleableIdsA, so the same index reads
     * different values in the two arrays.
     */
    public static final int[] styleableIdsP6 = {
            16842927, 16843072, 2130968690, 2130968772, 2130968773, 2130968820, 2130968821, 2130968822,
            2130968823, 2130968824, 2130968825, 2130969159, 2130969160, 2130969202, 2130969210, 2130969230,
            2130969231, 2130969275, 2130969362, 2130969363, 2130969364, 2130969459, 2130969461, 2130969462,
            2130969463, 2130969464, 2130969465, 2130969466, 2130969467, 2130969468,
    };
    public static final int[] styleableIdsQ6 = {
            16842804, 16842965, 16842998, 16843071, 16843072, 16843087, 2130968646,
    };
    public static final int[] styleableIdsR6 = {
            16842752, 16842970, 2130969248, 2130969251, 2130969442,
    };
    public static final int[] styleableIdsS6 = {
            16842964, 2130968646, 2130968647,
    };
    public static final int[] styleableIdsT6 = {
            16842948,
    };
    /**
     * Three values, so the valid positions are 0 to 2. Its first value 16842960 also opens
     * styleableIdsI and is the second value of styleableIdsA3.
     */
    public static final int[] styleableIdsU6 = {
            16842960, 16842994, 16842995,
    };
}
