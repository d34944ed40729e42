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

    public static void setEventValue(ProtoMessage obj, EventPayload value2) {
        obj.value = value2;
        obj.valueCase = 4;
    }

    public static ProtoMessageBuilder newBuilder() {
        return (ProtoMessageBuilder) DEFAULT_INSTANCE.createBuilder();
    }

    @Override
    public final Object dynamicMethod(int methodToInvoke) {
        switch (methodToInvoke - 1) {
            case 0:
                return (byte) 1;
            case 2:
                Object[] arrobject = new Object[]{"", "", "", "", CaseTwoPayload.class, CaseThreePayload.class, EventPayload.class, ProtoRecord.class, "", CaseSevenPayload.class, CaseEightPayload.class};
                return new MessageSchemaInfo(DEFAULT_INSTANCE, "", arrobject);
            case 3:
                return new ProtoMessage();
            case 4:
                return new ProtoMessageBuilder(DEFAULT_INSTANCE);
            case 5:
                return DEFAULT_INSTANCE;
        }
        throw null;
    }

    public static void setCaseSevenValue(ProtoMessage obj, CaseSevenPayload value2) {
        value2.getClass();
        obj.value = value2;
        obj.valueCase = 7;
    }

    public static void setHeader(ProtoMessage obj, MessageHeader header2) {
        header2.getClass();
        obj.header = header2;
        obj.bitField |= 1;
    }

    public static void setCaseTwoValue(ProtoMessage obj, CaseTwoPayload value2) {
        obj.value = value2;
        obj.valueCase = 2;
    }

    public static void setCaseThreeValue(ProtoMessage obj, CaseThreePayload value2) {
        obj.value = value2;
        obj.valueCase = 3;
    }

    public static void setCaseEightValue(ProtoMessage obj, CaseEightPayload value2) {
        obj.value = value2;
        obj.valueCase = 8;
    }
}
