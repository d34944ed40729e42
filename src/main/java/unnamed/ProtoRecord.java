/*
 * Message record whose dispatch method answers numbered requests: an init flag, a schema
 * description, a new instance, a builder or the shared default instance. The default instance is
 * registered with SignalOwner when the class loads.
 */
package unnamed;

public final class ProtoRecord extends SignalOwner {

    private static final ProtoRecord DEFAULT_INSTANCE = new ProtoRecord();

    private ObjectSequence entries;
    private IntSequence items;
    private String label;
    private int flags;
    private RecordHeader header;
    private int recordCount;
    private boolean enabled;
    private boolean validated;

    static {
        // Registered once during class initialization, before any dispatch call can hand it out.
        SignalOwner.registerDefaultInstance(ProtoRecord.class, DEFAULT_INSTANCE);
    }

    public ProtoRecord() {
        // Non-null empty defaults for the string and the two sequences; the remaining fields keep
        // Java's zero, false and null defaults.
        this.label = "";
        this.items = IntArraySequence.EMPTY;
        this.entries = ObjectArraySequence.EMPTY;
    }

    @Override
    public final Object dispatch(int variant) {

        // Variants are numbered from 1. Variant 1 returns byte 1. Variants 3 to 6 return schema
        // info, a new record, a builder and the default instance.
        switch (variant - 1) {
            case 0 -> {
                return (byte) 1;
            }
            // This empty branch leaves the switch, so variant 2 reaches the throw below.
            case 1 -> {
            }
            case 2 -> {
                // schema layout handed to the message info
                Object[] layout = new Object[]{
                        "",
                        "",
                        "",
                        RecordEnumVerifiers.ALTERNATE_VERIFIER,
                        "",
                        RecordEnumVerifiers.VERIFIER,
                        "",
                        RecordEntry.class,
                        "",
                        "",
                        ""
                };

                // The layout array is given with the default instance so that field order and the
                // verifiers line up with it.
                return new MessageInfo(DEFAULT_INSTANCE, "", layout);
            }
            case 3 -> {
                return new ProtoRecord();
            }
            case 4 -> {
                return new MessageBuilder(DEFAULT_INSTANCE);
            }
            case 5 -> {
                return DEFAULT_INSTANCE;
            }
            default -> {
            }
        }

        // Throwing null raises a NullPointerException for variant 2 and for any unlisted variant.
        throw null;
    }
}
