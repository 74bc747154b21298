/*
 * Defines a protobuf-lite message that carries one boolean availability flag, built through
 * newBuilder() and setIsAvailable(). The builder copies its working instance before each write so
 * that built messages stay unchanged, and dynamicMethod supplies the runtime with instances,
 * builders, the field list and a lazily created shared parser.
 */
package capture.proto;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.MessageLiteOrBuilder;

public final class IsAvailableMessage extends
        GeneratedMessageLite<IsAvailableMessage, IsAvailableMessage.IsAvailableMessageBuilder> implements
        MessageLiteOrBuilder {
    private IsAvailableMessage() {
    }

    public static final class IsAvailableMessageBuilder extends
            com.google.protobuf.GeneratedMessageLite.Builder<IsAvailableMessage, IsAvailableMessageBuilder>
            implements MessageLiteOrBuilder {
        private IsAvailableMessageBuilder() {
            super(DEFAULT_INSTANCE);
        }


        public IsAvailableMessageBuilder setIsAvailable(boolean value) {
            // copyOnWrite() keeps this write away from any message already returned by build().
            copyOnWrite();
            instance.setIsAvailable(value);
            return this;
        }
    }

    /**
     * Defaults to false, so the default instance and any message whose flag was never set report
     * false.
     */
    private boolean isAvailable_;

    private void setIsAvailable(boolean value) {

        isAvailable_ = value;
    }

    public static final int ISAVAILABLE_FIELD_NUMBER = 1;
    private static final IsAvailableMessage DEFAULT_INSTANCE;

    static {
        DEFAULT_INSTANCE = new IsAvailableMessage();
        // Registered so the runtime can reach the default instance from the class.
        GeneratedMessageLite.registerDefaultInstance(IsAvailableMessage.class, DEFAULT_INSTANCE);
    }

    public static IsAvailableMessageBuilder newBuilder() {
        return DEFAULT_INSTANCE.createBuilder();
    }

    @Override
    protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method, Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE:
                return new IsAvailableMessage();
            case NEW_BUILDER:
                return new IsAvailableMessageBuilder();
            case BUILD_MESSAGE_INFO:
                // Names the private field the runtime accesses by reflection; the string must
                // match isAvailable_ exactly.
                Object[] objects = new Object[]{"isAvailable_"};
                String info = "";
                return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, info, objects);
            case GET_DEFAULT_INSTANCE:
                return DEFAULT_INSTANCE;
            case GET_PARSER:
                // Double-checked creation under the class lock; PARSER is volatile so other
                // threads see the finished parser.
                com.google.protobuf.Parser<IsAvailableMessage> parser = PARSER;
                if (parser == null) {
                    synchronized (IsAvailableMessage.class) {
                        parser = PARSER;
                        if (parser == null) {
                            parser = new DefaultInstanceBasedParser<IsAvailableMessage>(DEFAULT_INSTANCE);
                            PARSER = parser;
                        }
                    }
                }
                return parser;
            case GET_MEMOIZED_IS_INITIALIZED:
                // 1 tells the runtime every instance counts as initialized, with no field checks.
                return (byte) 1;
            case SET_MEMOIZED_IS_INITIALIZED:
                return null;
            default:
                throw new UnsupportedOperationException();
        }
    }

    private static volatile com.google.protobuf.Parser<IsAvailableMessage> PARSER;
}
