package unnamed;

/**
 * Shared consumer that always throws the error built from its first argument and ignores the
 * second.
 */
public final class ThrowingHandler implements Consumer2 {
    public static final ThrowingHandler INSTANCE = new ThrowingHandler();

    static {
        Class<MarkerType> first = MarkerType.class;
        Class<MarkerType> second = MarkerType.class;
        Class<MarkerType> third = MarkerType.class;
        Class<MarkerType> fourth = MarkerType.class;
        // This registration chain runs once, when the class is first initialized.
        ClassRegistry.finish(ClassRegistry.attach(MarkerType.class,
                ClassRegistry.withTag(ClassRegistry.attach(fourth, ClassRegistry.withTag(ClassRegistry.attach(third,
                        ClassRegistry.withTag(ClassRegistry.attach(second, ClassRegistry.withTag(
                                ClassRegistry.attach(first, new ClassAdapter(1)), 2)), 3)), 4)), 5)));
    }

    @Override
    public final void accept(Object o, Object o1) {
        throw ErrorFactory.errorFor(o);
    }
}
