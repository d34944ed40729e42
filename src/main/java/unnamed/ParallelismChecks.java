/*
 * Accepts any parallelism of at least 1 and throws IllegalArgumentException for zero or negative
 * values.
 */
package unnamed;

public abstract class ParallelismChecks {
   public static final void checkParallelism(int value) {
      if (value >= 1) {
         return;
      }
      throw new IllegalArgumentException("Expected positive parallelism level, but got " + value);
   }
}
