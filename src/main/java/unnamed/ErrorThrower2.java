/*
 * A two-argument consumer whose accept always throws the exception EncoderConfig.exceptionFor
 * builds from the value, ignoring the second argument.
 */
package unnamed;

public final class ErrorThrower2 implements Consumer2 {
    public static final ErrorThrower2 INSTANCE = new ErrorThrower2();

    static {
        // Registers the marker type adapter wrapped at level 2.
        ClassRegistry.register(ClassRegistry.of(MarkerType.class, ClassRegistry.wrap(ClassRegistry.of(MarkerType.class, new ClassAdapter(1)), 2)));
    }

    @Override
    public final void accept(Object value, Object ignored) {
        throw EncoderConfig.exceptionFor(value);
    }
}
