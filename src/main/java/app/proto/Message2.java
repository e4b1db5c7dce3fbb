package app.proto;

/**
 * No fields or methods of its own; everything is inherited from GeneratedMessageLite.Builder.
 */
public final class Message2 extends com.google.protobuf.GeneratedMessageLite.Builder implements Message2OrBuilder {
    public Message2(com.google.protobuf.GeneratedMessageLite defaultInstance) {
        super(defaultInstance);
    }
}
