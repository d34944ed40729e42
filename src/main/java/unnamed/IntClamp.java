package unnamed;

import kotlin.ranges.RangesKt;

/** Kotlin's `until` and coerceIn for ints. */
public final class IntClamp {

    private IntClamp() {
    }

    /** The ints from start up to end, end excluded; empty when end <= start. */
    public static IntProgression until(int start, int end) {
        if (end <= Integer.MIN_VALUE) {
            return new IntProgression(1, 0, 1);
        }
        return new IntProgression(start, end - 1, 1);
    }

    /** Same as until. */
    public static IntProgression range(int start, int end) {
        return until(start, end);
    }

    /** value limited to min..max; throws IllegalArgumentException when max < min. */
    public static int coerceIn(int value, int min, int max) {
        return RangesKt.coerceIn(value, min, max);
    }
}
