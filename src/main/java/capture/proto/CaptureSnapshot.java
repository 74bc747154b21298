/*
 * Defines protobuf-lite message types for a capture snapshot. CaptureSnapshot holds a total
 * capture time and a one-of resource slot, BitmapResource maps unsigned integer keys to images,
 * and EncodedImage carries image bytes plus width, height and density. Callers build messages
 * through each type's newBuilder(). Every builder setter first calls copyOnWrite() and then a
 * private setter on its working instance, so a message already built is not changed by later
 * builder calls. Each type keeps one registered default instance, and its dynamicMethod hands the
 * protobuf runtime new instances, builders, the field layout and a lazily created shared parser on
 * request.
 */
package capture.proto;

import com.google.protobuf.ByteString;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.WireFormat;

import java.util.Map;

public final class CaptureSnapshot extends
        GeneratedMessageLite<CaptureSnapshot, CaptureSnapshot.CaptureSnapshotBuilder> implements
        MessageLiteOrBuilder {
    /**
     * Private, so instances come only from the runtime through NEW_MUTABLE_INSTANCE, from the
     * static default, or from builders.
     */
    private CaptureSnapshot() {
    }

    public static final class CaptureSnapshotBuilder extends
            com.google.protobuf.GeneratedMessageLite.Builder<CaptureSnapshot, CaptureSnapshotBuilder>
            implements MessageLiteOrBuilder {
        private CaptureSnapshotBuilder() {
            super(DEFAULT_INSTANCE);
        }


        public CaptureSnapshotBuilder setTotalCaptureTime(double value) {
            // copyOnWrite() swaps a shared or already built instance for a private copy before the
            // write, so a message returned earlier by build() keeps its old capture time.
            copyOnWrite();
            instance.setTotalCaptureTime(value);
            return this;
        }


        public CaptureSnapshotBuilder setBitmapResource(BitmapResource.BitmapResourceBuilder builderForValue) {
            copyOnWrite();
            // Builds builderForValue at call time and stores that result, so changes made to the
            // passed builder afterwards do not reach this snapshot.
            instance.setBitmapResource(builderForValue.build());
            return this;
        }
    }

    /**
     * Discriminator of the resource one-of: 0 means no resource is set and 1 means resource_ holds
     * a BitmapResource. resource_ is meaningful only together with this value.
     */
    private int resourceCase_ = 0;
    private Object resource_;


    private double totalCaptureTime_;

    private void setTotalCaptureTime(double value) {

        totalCaptureTime_ = value;
    }

    private void setBitmapResource(BitmapResource value) {
        // A null value throws NullPointerException here before any field changes, so resource_ and
        // resourceCase_ never disagree.
        value.getClass();
        resource_ = value;
        resourceCase_ = 1;
    }

    /**
     * Wire field numbers; the case value 1 written by setBitmapResource equals
     * BITMAPRESOURCE_FIELD_NUMBER.
     */
    public static final int BITMAPRESOURCE_FIELD_NUMBER = 1;
    public static final int TOTALCAPTURETIME_FIELD_NUMBER = 2;
    public static final int WEBPRESOURCE_FIELD_NUMBER = 4;
    private static final CaptureSnapshot DEFAULT_INSTANCE;

    static {
        DEFAULT_INSTANCE = new CaptureSnapshot();
        // Registration lets the runtime look up the default instance from the class.
        GeneratedMessageLite.registerDefaultInstance(CaptureSnapshot.class, DEFAULT_INSTANCE);
    }

    public static CaptureSnapshotBuilder newBuilder() {
        // The builder starts on the shared default instance and copies it on its first write.
        return DEFAULT_INSTANCE.createBuilder();
    }

    @Override
    protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method, Object arg0, Object arg1) {
        // The protobuf runtime calls this with one kind of request at a time; any kind not handled
        // below throws UnsupportedOperationException.
        switch (method) {
            case NEW_MUTABLE_INSTANCE:
                return new CaptureSnapshot();
            case NEW_BUILDER:
                return new CaptureSnapshotBuilder();
            case BUILD_MESSAGE_INFO:
                // Names private fields that the runtime reads and writes by reflection, so
                // renaming a field without changing these strings breaks serialization.
                Object[] objects = new Object[]{"resource_", "resourceCase_",
                        BitmapResource.class,
                        "totalCaptureTime_", BitmapResource.class};
                String info = "";
                return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, info, objects);
            case GET_DEFAULT_INSTANCE:
                return DEFAULT_INSTANCE;
            case GET_PARSER:
                // Double-checked lazy creation: the unlocked read of the volatile PARSER is the
                // fast path, and the second read under the class lock stops two threads from each
                // installing a parser.
                com.google.protobuf.Parser<CaptureSnapshot> parser = PARSER;
                if (parser == null) {
                    synchronized (CaptureSnapshot.class) {
                        parser = PARSER;
                        if (parser == null) {
                            parser = new DefaultInstanceBasedParser<CaptureSnapshot>(DEFAULT_INSTANCE);
                            PARSER = parser;
                        }
                    }
                }
                return parser;
            case GET_MEMOIZED_IS_INITIALIZED:
                // Returning 1 makes the runtime treat every instance as initialized without
                // checking any field.
                return (byte) 1;
            case SET_MEMOIZED_IS_INITIALIZED:
                return null;
            default:
                throw new UnsupportedOperationException();
        }
    }

    /**
     * volatile so that a parser published by one thread is seen fully constructed by others on the
     * unlocked path above.
     */
    private static volatile com.google.protobuf.Parser<CaptureSnapshot> PARSER;

    public static final class EncodedImage extends
            GeneratedMessageLite<EncodedImage, EncodedImage.EncodedImageBuilder> implements
            MessageLiteOrBuilder {
        private EncodedImage() {
            // contents_ starts as the empty byte string rather than null, so an image with no
            // contents set reads as zero bytes.
            contents_ = ByteString.EMPTY;
        }

        public static final class EncodedImageBuilder extends
                com.google.protobuf.GeneratedMessageLite.Builder<EncodedImage, EncodedImageBuilder>
                implements MessageLiteOrBuilder {
            private EncodedImageBuilder() {
                super(DEFAULT_INSTANCE);
            }


            public EncodedImageBuilder setContents(ByteString value) {
                copyOnWrite();
                instance.setContents(value);
                return this;
            }
        }

        private ByteString contents_;

        private void setContents(ByteString value) {
            // A null value throws NullPointerException before contents_ changes.
            value.getClass();

            contents_ = value;
        }

        /**
         * This class has no builder setters for these; the runtime fills them by name from the
         * BUILD_MESSAGE_INFO list when parsing, and an image never parsed keeps 0 in each.
         */
        private int width_;
        private int height_;
        private int density_;

        public static final int CONTENTS_FIELD_NUMBER = 1;
        public static final int WIDTH_FIELD_NUMBER = 2;
        public static final int HEIGHT_FIELD_NUMBER = 3;
        public static final int DENSITY_FIELD_NUMBER = 4;
        private static final EncodedImage DEFAULT_INSTANCE;

        static {
            DEFAULT_INSTANCE = new EncodedImage();
            GeneratedMessageLite.registerDefaultInstance(EncodedImage.class, DEFAULT_INSTANCE);
        }

        public static EncodedImage getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public static EncodedImageBuilder newBuilder() {
            return DEFAULT_INSTANCE.createBuilder();
        }

        @Override
        protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method, Object arg0, Object arg1) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE:
                    return new EncodedImage();
                case NEW_BUILDER:
                    return new EncodedImageBuilder();
                case BUILD_MESSAGE_INFO:
                    // All four stored fields are listed by name for reflective access, so each
                    // must match its field declaration exactly.
                    Object[] objects = new Object[]{"contents_", "width_", "height_", "density_"};
                    String info = "";
                    return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, info, objects);
                case GET_DEFAULT_INSTANCE:
                    return DEFAULT_INSTANCE;
                case GET_PARSER:
                    // Same double-checked lazy parser creation as in CaptureSnapshot, locking on
                    // EncodedImage.class.
                    com.google.protobuf.Parser<EncodedImage> parser = PARSER;
                    if (parser == null) {
                        synchronized (EncodedImage.class) {
                            parser = PARSER;
                            if (parser == null) {
                                parser = new DefaultInstanceBasedParser<EncodedImage>(DEFAULT_INSTANCE);
                                PARSER = parser;
                            }
                        }
                    }
                    return parser;
                case GET_MEMOIZED_IS_INITIALIZED:
                    return (byte) 1;
                case SET_MEMOIZED_IS_INITIALIZED:
                    return null;
                default:
                    throw new UnsupportedOperationException();
            }
        }

        private static volatile com.google.protobuf.Parser<EncodedImage> PARSER;
    }

    public static final class BitmapResource extends
            GeneratedMessageLite<BitmapResource, BitmapResource.BitmapResourceBuilder> implements
            MessageLiteOrBuilder {
        private BitmapResource() {
            // emptyMapField() gives an immutable map; getMutableBitmaps() replaces it with a
            // private mutable copy on the first write.
            bitmaps_ = com.google.protobuf.MapFieldLite.emptyMapField();
        }

        public static final class BitmapResourceBuilder extends
                com.google.protobuf.GeneratedMessageLite.Builder<BitmapResource, BitmapResourceBuilder>
                implements MessageLiteOrBuilder {
            private BitmapResourceBuilder() {
                super(DEFAULT_INSTANCE);
            }


            public BitmapResourceBuilder putBitmaps(
                    int key,
                    EncodedImage value) {
                // Rejects a null image before copyOnWrite, so a failed call leaves the builder
                // untouched. An existing key is overwritten: putBitmaps(3, a) then putBitmaps(3,
                // b) leaves one entry, 3 to b.
                value.getClass();
                copyOnWrite();
                instance.getBitmaps().put(
                        key, value);
                return this;
            }
        }

        /**
         * The holder class defers building the map entry prototype until BUILD_MESSAGE_INFO first
         * reads it, by Java's class initialization rules. The entry declares uint32 keys
         * defaulting to 0 and message values defaulting to the empty EncodedImage.
         */
        private static final class BitmapsEntryHolder {
            static final com.google.protobuf.MapEntryLite<Integer, EncodedImage> bitmapsEntry = com.google.protobuf.MapEntryLite
                    .<Integer, EncodedImage>newDefaultInstance(
                            WireFormat.FieldType.UINT32,
                            0,
                            WireFormat.FieldType.MESSAGE,
                            EncodedImage.getDefaultInstance());
        }

        private com.google.protobuf.MapFieldLite<Integer, EncodedImage> bitmaps_;

        private Map<Integer, EncodedImage>
        getBitmaps() {
            return getMutableBitmaps();
        }

        /**
         * Copies only when the current map is immutable, so repeated puts on the same working
         * instance reuse one copy.
         */
        private com.google.protobuf.MapFieldLite<Integer, EncodedImage> getMutableBitmaps() {
            if (!bitmaps_.isMutable()) {
                bitmaps_ = bitmaps_.mutableCopy();
            }
            return bitmaps_;
        }

        public static final int BITMAPS_FIELD_NUMBER = 1;
        private static final BitmapResource DEFAULT_INSTANCE;

        static {
            DEFAULT_INSTANCE = new BitmapResource();
            GeneratedMessageLite.registerDefaultInstance(BitmapResource.class, DEFAULT_INSTANCE);
        }

        public static BitmapResourceBuilder newBuilder() {
            return DEFAULT_INSTANCE.createBuilder();
        }

        @Override
        protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method, Object arg0, Object arg1) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE:
                    return new BitmapResource();
                case NEW_BUILDER:
                    return new BitmapResourceBuilder();
                case BUILD_MESSAGE_INFO:
                    // The map field is described by its name plus the entry prototype, which
                    // supplies the key and value types.
                    Object[] objects = new Object[]{"bitmaps_",
                            BitmapsEntryHolder.bitmapsEntry};
                    String info = "";
                    return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, info, objects);
                case GET_DEFAULT_INSTANCE:
                    return DEFAULT_INSTANCE;
                case GET_PARSER:
                    // Same double-checked lazy parser creation as above, locking on
                    // BitmapResource.class.
                    com.google.protobuf.Parser<BitmapResource> parser = PARSER;
                    if (parser == null) {
                        synchronized (BitmapResource.class) {
                            parser = PARSER;
                            if (parser == null) {
                                parser = new DefaultInstanceBasedParser<BitmapResource>(DEFAULT_INSTANCE);
                                PARSER = parser;
                            }
                        }
                    }
                    return parser;
                case GET_MEMOIZED_IS_INITIALIZED:
                    return (byte) 1;
                case SET_MEMOIZED_IS_INITIALIZED:
                    return null;
                default:
                    throw new UnsupportedOperationException();
            }
        }

        private static volatile com.google.protobuf.Parser<BitmapResource> PARSER;
    }
}
