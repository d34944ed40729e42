/*
 * Lite message with a header and a single value slot. Each case setter stores its payload in value
 * and records its kind in valueCase, and setHeader sets bit 1 of bitField. dynamicMethod serves
 * the base class its schema, new instances, builders and the shared default.
 */
package unnamed;

public final class ProtoMessage extends LiteMessage {
    private static final ProtoMessage DEFAULT_INSTANCE;
    private int bitField;
    private MessageHeader header;
    private MessageMetadata metadata;
    private Object value;
    private int valueCase = 0;

    static {
        ProtoMessage protoMessage = new ProtoMessage();
        DEFAULT_INSTANCE = protoMessage;
        LiteMessage.registerDefaultInstance(ProtoMessage.class, protoMessage);
    }

    public static void setEventValue(ProtoMessage message, EventPayload value) {
        message.value = value;
        message.valueCase = 4;
    }

    public static ProtoMessageBuilder newBuilder() {
        return (ProtoMessageBuilder) DEFAULT_INSTANCE.createBuilder();
    }

    @Override
    public final Object dynamicMethod(int methodToInvoke) {
        // Requests are shifted down by one: 1 returns byte 1, 3 the schema, 4 a new message, 5 a
        // builder and 6 the default; any other value reaches throw null, which raises a
        // NullPointerException.
        switch (methodToInvoke - 1) {
            case 0:
                return (byte) 1;
            case 2:
                Object[] objects = new Object[]{"", "", "", "", CaseTwoPayload.class, CaseThreePayload.class, EventPayload.class, ProtoRecord.class, "", CaseSevenPayload.class, CaseEightPayload.class};
                return new MessageSchemaInfo(DEFAULT_INSTANCE, "", objects);
            case 3:
                return new ProtoMessage();
            case 4:
                return new ProtoMessageBuilder(DEFAULT_INSTANCE);
            case 5:
                return DEFAULT_INSTANCE;
        }
        throw null;
    }

    public static void setCaseSevenValue(ProtoMessage message, CaseSevenPayload value) {
        // getClass() only forces a NullPointerException for a null payload; the setters for cases
        // 2, 3, 4 and 8 accept null.
        value.getClass();
        message.value = value;
        message.valueCase = 7;
    }

    public static void setHeader(ProtoMessage message, MessageHeader header) {
        header.getClass();
        message.header = header;
        message.bitField |= 1;
    }

    public static void setCaseTwoValue(ProtoMessage message, CaseTwoPayload value) {
        message.value = value;
        message.valueCase = 2;
    }

    public static void setCaseThreeValue(ProtoMessage message, CaseThreePayload value) {
        message.value = value;
        message.valueCase = 3;
    }

    public static void setCaseEightValue(ProtoMessage message, CaseEightPayload value) {
        message.value = value;
        message.valueCase = 8;
    }
}
