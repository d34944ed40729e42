/*
 * Subclasses supply a java.util.Random through getImpl, and the parent constructor receives 0.
 */
package unnamed;

import java.util.Random;

public abstract class RandomSource extends RandomBase {
    public abstract Random getImpl();

    public RandomSource() {
        super(0);
    }
}
