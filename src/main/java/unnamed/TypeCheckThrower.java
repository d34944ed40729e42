/*
 * A two-argument consumer whose accept always throws the exception EncoderConfig.exceptionFor
 * builds from its first argument. Loading the class performs the registration in its static block.
 */
package unnamed;

public final class TypeCheckThrower implements Consumer2 {
    public static final TypeCheckThrower INSTANCE = new TypeCheckThrower();

    static {
        // Registers the marker type adapter wrapped twice (levels 2 and 3).
        ClassRegistry.register(ClassRegistry.of(MarkerType.class, ClassRegistry.wrap(ClassRegistry.of(MarkerType.class, ClassRegistry.wrap(ClassRegistry.of(MarkerType.class, new ClassAdapter(1)), 2)), 3)));
    }

    @Override
    public final void accept(Object obj, Object obj2) {
        throw EncoderConfig.exceptionFor(obj);
    }
}
