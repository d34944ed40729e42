/*
 * A two-argument consumer that always throws the exception EncoderConfig.exceptionFor builds from
 * its first argument. Loading the class registers the MarkerType adapter.
 */
package unnamed;

public final class ErrorThrower implements Consumer2 {
    public static final ErrorThrower INSTANCE = new ErrorThrower();

    static {
        // Registers the adapter for the marker type.
        ClassRegistry.register(ClassRegistry.of(MarkerType.class, new ClassAdapter(1)));
    }

    @Override
    public final void accept(Object obj, Object obj2) {
        throw EncoderConfig.exceptionFor(obj);
    }
}
