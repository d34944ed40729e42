/*
 * Stateless Consumer2 whose accept always throws the error that ErrorFactory builds for its first
 * argument; the second argument is ignored.
 */
package unnamed;

public final class ThrowingHandler implements Consumer2 {
    public static final ThrowingHandler INSTANCE = new ThrowingHandler();

    static {
        // Five attach calls on MarkerType wrap a ClassAdapter, with tags 2 to 5 applied between
        // them from the inside out, before finish runs.
        ClassRegistry.finish(ClassRegistry.attach(MarkerType.class,
                ClassRegistry.withTag(ClassRegistry.attach(MarkerType.class, ClassRegistry.withTag(ClassRegistry.attach(MarkerType.class,
                        ClassRegistry.withTag(ClassRegistry.attach(MarkerType.class, ClassRegistry.withTag(
                                ClassRegistry.attach(MarkerType.class, new ClassAdapter(1)), 2)), 3)), 4)), 5)));
    }

    @Override
    public final void accept(Object o, Object o1) {
        throw ErrorFactory.errorFor(o);
    }
}
