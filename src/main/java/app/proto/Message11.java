package app.proto;

/**
 * No fields or methods of its own; everything is inherited from GeneratedMessageLite.Builder.
 */
public final class Message11 extends com.google.protobuf.GeneratedMessageLite.Builder implements Message11OrBuilder {
    public Message11(com.google.protobuf.GeneratedMessageLite defaultInstance) {
        super(defaultInstance);
    }
}
