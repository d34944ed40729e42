package unnamed;

import kotlin.math.MathKt;

/** Kotlin's Double.roundToInt. */
public final class DoubleRounding {

    private DoubleRounding() {
    }

    /** Rounds half up to an int, clamped to the int range; throws for NaN. */
    public static int roundToInt(double value) {
        return MathKt.roundToInt(value);
    }
}
