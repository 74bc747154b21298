/*
 * Defines a protobuf-lite message that holds a single string field, number 1, along with a builder
 * that sets it. Callers get a builder from newBuilder, which starts from the shared empty default
 * instance. Each setMessage call on the builder detaches its instance before writing, so messages
 * it already built keep their values. The protobuf runtime drives construction, field layout
 * lookup and parsing through dynamicMethod.
 */
package telemetry;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;

public final class LogMessage extends
        GeneratedMessageLite<LogMessage,
        LogMessage.LogMessageBuilder> implements
        MessageLiteOrBuilder {
    /**
     * Private, so instances come only from the runtime's NEW_MUTABLE_INSTANCE request or through
     * builders; the field starts as an empty string, never null.
     */
    private LogMessage() {
        message_ = "";
    }

    public static final int MESSAGE_FIELD_NUMBER = 1;
    private String message_;

    /**
     * <code>string message = 1;</code>
     */
    private void setMessage(
            String value) {
        // Throws NullPointerException on a null value, so message_ never holds null.
        value.getClass();

        message_ = value;
    }

    public static LogMessage.LogMessageBuilder newBuilder() {
        // Relies on DEFAULT_INSTANCE, which the static block below must already have created.
        return DEFAULT_INSTANCE.createBuilder();
    }

    public static final class LogMessageBuilder extends
            GeneratedMessageLite.Builder<
                    LogMessage, LogMessage.LogMessageBuilder> implements
            MessageLiteOrBuilder {
        // Construct using telemetry.LogMessage.newBuilder()
        private LogMessageBuilder() {
            super(DEFAULT_INSTANCE);
        }


        /**
         * <code>string message = 1;</code>
         */
        public LogMessage.LogMessageBuilder setMessage(String value) {
            // Detaches the builder's instance from any message it has already built, so the write
            // below cannot change that message.
            copyOnWrite();
            instance.setMessage(value);
            return this;
        }
    }

    /**
     * Answers the protobuf runtime's requests by kind; any kind not handled below falls through to
     * the exception at the end.
     */
    @Override
    @SuppressWarnings({"unchecked", "fallthrough"})
    protected final Object dynamicMethod(
            GeneratedMessageLite.MethodToInvoke method,
            Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE: {
                return new LogMessage();
            }
            case NEW_BUILDER: {
                return new LogMessage.LogMessageBuilder();
            }
            case BUILD_MESSAGE_INFO: {
                // Names the Java field that backs field 1, so the runtime can map that field onto
                // message_.
                Object[] objects = new Object[]{
                        "message_",
                };
                String info = "";
                return GeneratedMessageLite.newMessageInfo(
                        DEFAULT_INSTANCE,
                        info,
                        objects);
            }
            case GET_DEFAULT_INSTANCE: {
                return DEFAULT_INSTANCE;
            }
            case GET_PARSER: {
                // Double-checked lazy creation: the volatile read skips the lock once PARSER is
                // set, and the second read inside the lock stops two threads from each building a
                // parser.
                Parser<LogMessage> parser = PARSER;
                if (parser == null) {
                    synchronized (LogMessage.class) {
                        parser = PARSER;
                        if (parser == null) {
                            PARSER = parser =
                                    new GeneratedMessageLite.DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
                        }
                    }
                }
                return parser;
            }
            case GET_MEMOIZED_IS_INITIALIZED: {
                // No required fields are checked, so the message always reports itself
                // initialized, and the matching set request is ignored.
                return (byte) 1;
            }
            case SET_MEMOIZED_IS_INITIALIZED: {
                return null;
            }
        }
        throw new UnsupportedOperationException();
    }


    private static final LogMessage DEFAULT_INSTANCE;

    static {
        LogMessage defaultInstance = new LogMessage();
        DEFAULT_INSTANCE = defaultInstance;
        // Registers the default instance with the protobuf runtime so the runtime can look it up
        // by class.
        GeneratedMessageLite.registerDefaultInstance(LogMessage.class, defaultInstance);
    }

    private static volatile Parser<LogMessage> PARSER;

}
