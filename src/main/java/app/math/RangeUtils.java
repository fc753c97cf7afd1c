package app.math;

public abstract class RangeUtils {
    /**
     * Returns the value of the last component of the arithmetic progression designated by its start value, endInclusive value and step
     * @throws IllegalArgumentException when step is zero
     * */
    public static final int lastInProgression(final int start, final int endInclusive, final int step) {
        // For example, start 0, end 10 and step 3 give 10 - floorMod(1 - 0, 3) = 9, the last of 0,
        // 3, 6, 9. When start is at or past the end, the end itself is returned.
        if (step > 0) {
            return start >= endInclusive ? endInclusive : endInclusive - distanceToStep(endInclusive, start, step);
        } else if (step < 0) {
            return start <= endInclusive ? endInclusive : endInclusive + distanceToStep(start, endInclusive, -step);
        }

        throw new IllegalArgumentException("Step is zero.");
    }

    /**
     * Java's % keeps the dividend's sign, so -7 % 3 is -1, which is shifted here to 2.
     */
    private static final int floorMod(final int x, final int y) {
        final int reduced = x % y;
        return reduced >= 0 ? reduced : reduced + y;
    }

    private static final int distanceToStep(final int a, final int b, final int step) {
        return floorMod(floorMod(a, step) - floorMod(b, step), step);
    }
}
