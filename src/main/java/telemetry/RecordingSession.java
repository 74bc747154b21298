/*
 * Defines a protobuf-lite message for a recording session. It has a repeated RecordingEvent field,
 * two string fields and a repeated string field, numbered 1 to 4. Its builder, reached through
 * newBuilder, appends events. Each append first detaches the builder's instance, then makes the
 * events list modifiable on first use. The protobuf runtime creates instances, reads the field
 * layout and obtains the parser through dynamicMethod, all anchored on the shared default instance
 * built in the static block.
 */
package telemetry;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Internal;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;

public final class RecordingSession extends
                                    GeneratedMessageLite<RecordingSession,
                                            RecordingSession.RecordingSessionBuilder> implements
                                    MessageLiteOrBuilder
{

    /**
     * Starts every field empty rather than null; both list fields begin as protobuf's unmodifiable
     * empty list until something replaces them.
     */
    private RecordingSession()
    {
        events_ = emptyProtobufList();
        appID_ = "";
        recordingID_ = "";
        visitedURLs_ = emptyProtobufList();
    }

    public static final int EVENTS_FIELD_NUMBER = 1;
    private Internal.ProtobufList<RecordingEvent> events_;

    private void addEvent(RecordingEvent value)
    {
        // Throws NullPointerException on a null event, so the list never receives null.
        value.getClass();
        // Must run before the add, since events_ may still be the unmodifiable empty list set in
        // the constructor.
        ensureEventsIsMutable();
        events_.add(value);
    }

    public static final int APPID_FIELD_NUMBER = 2;
    private String appID_;

    public static final int RECORDINGID_FIELD_NUMBER = 3;
    private String recordingID_;

    public static final int VISITEDURLS_FIELD_NUMBER = 4;
    private Internal.ProtobufList<String> visitedURLs_;

    /**
     * Swaps in a modifiable copy only when needed. On a fresh instance, the first addEvent finds
     * the empty list unmodifiable and copies it. A second addEvent finds that copy modifiable and
     * skips the copy.
     */
    private void ensureEventsIsMutable()
    {
        Internal.ProtobufList<RecordingEvent> tmp = events_;
        if (!tmp.isModifiable())
        {
            events_ = GeneratedMessageLite.mutableCopy(tmp);
        }
    }


    public static RecordingSession.RecordingSessionBuilder newBuilder()
    {
        // Relies on DEFAULT_INSTANCE, which the static block must already have created.
        return DEFAULT_INSTANCE.createBuilder();
    }

    public static final class RecordingSessionBuilder extends
                                                      GeneratedMessageLite.Builder<
                                                              RecordingSession,
                                                              RecordingSession.RecordingSessionBuilder> implements
                                                      MessageLiteOrBuilder
    {
        // Construct using telemetry.RecordingSession.newBuilder()
        private RecordingSessionBuilder()
        {
            super(DEFAULT_INSTANCE);
        }


        public RecordingSession.RecordingSessionBuilder addEvent(
                RecordingEvent value)
        {
            // Detaches the builder's instance from any message it has already built, so appending
            // the event cannot change that message.
            copyOnWrite();
            instance.addEvent(value);
            return this;
        }
    }

    /**
     * Serves the protobuf runtime's requests by kind; any kind not handled below reaches the
     * exception at the end.
     */
    @Override
    @SuppressWarnings({"unchecked", "fallthrough"})
    protected final Object dynamicMethod(
            GeneratedMessageLite.MethodToInvoke method,
            Object arg0, Object arg1)
    {
        switch (method)
        {
            case NEW_MUTABLE_INSTANCE:
            {
                return new RecordingSession();
            }
            case NEW_BUILDER:
            {
                return new RecordingSession.RecordingSessionBuilder();
            }
            case BUILD_MESSAGE_INFO:
            {
                // Lists the backing fields in field-number order, 1 through 4.
                // RecordingEvent.class right after events_ gives the runtime the element type of
                // that repeated message field.
                Object[] objects = new Object[]{
                        "events_",
                        RecordingEvent.class,
                        "appID_",
                        "recordingID_",
                        "visitedURLs_",
                };
                String info = "";
                return GeneratedMessageLite.newMessageInfo(
                        DEFAULT_INSTANCE,
                        info,
                        objects);
            }
            case GET_DEFAULT_INSTANCE:
            {
                return DEFAULT_INSTANCE;
            }
            case GET_PARSER:
            {
                // Double-checked lazy creation: the volatile read avoids locking once PARSER is
                // set, and the re-read inside the lock keeps concurrent callers from building two
                // parsers.
                Parser<RecordingSession> parser = PARSER;
                if (parser == null)
                {
                    synchronized (RecordingSession.class)
                    {
                        parser = PARSER;
                        if (parser == null)
                        {
                            PARSER = parser =
                                    new GeneratedMessageLite.DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
                        }
                    }
                }
                return parser;
            }
            case GET_MEMOIZED_IS_INITIALIZED:
            {
                // No required fields are checked, so every instance reports itself initialized,
                // and the set request below is ignored.
                return (byte) 1;
            }
            case SET_MEMOIZED_IS_INITIALIZED:
            {
                return null;
            }
        }
        throw new UnsupportedOperationException();
    }


    private static final RecordingSession DEFAULT_INSTANCE;

    static
    {
        RecordingSession defaultInstance = new RecordingSession();
        DEFAULT_INSTANCE = defaultInstance;
        // Registers the default instance with the protobuf runtime so the runtime can find it by
        // class, for example when building parsers or builders.
        GeneratedMessageLite.registerDefaultInstance(RecordingSession.class, defaultInstance);
    }

    private static volatile Parser<RecordingSession> PARSER;

}
