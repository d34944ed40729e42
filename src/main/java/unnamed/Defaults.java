/*
 * Abstract ContextElementValue subtype that only holds a default flags constant.
 */
package unnamed;

public abstract class Defaults extends ContextElementValue {
    public static final int DEFAULT_FLAGS = 0;
}
