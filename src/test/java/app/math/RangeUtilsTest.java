/*
 * Checks RangeUtils.lastInProgression(start, end, step): the last term of start, start+step, ...
 * that does not pass end. Both step signs are tested, and a step of zero is rejected.
 */
package app.math;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RangeUtilsTest {

    @Test
    public void lastInProgressionForBothStepSigns() {
        // Stepping 0, 3, 6, 9, the next term 12 passes 10, so 9 is last. When start equals end,
        // start itself is returned.
        assertEquals(9, RangeUtils.lastInProgression(0, 10, 3));
        assertEquals(10, RangeUtils.lastInProgression(10, 10, 3));
        // With a negative step: -2, -5, -8, and -11 passes -9. Starting below zero with a positive
        // step: -7, -4, -1, and 2 passes 0.
        assertEquals(-8, RangeUtils.lastInProgression(-2, -9, -3));
        assertEquals(-1, RangeUtils.lastInProgression(-7, 0, 3));
    }

    @Test(expected = IllegalArgumentException.class)
    public void zeroStepIsRefused() {
        RangeUtils.lastInProgression(0, 10, 0);
    }
}
