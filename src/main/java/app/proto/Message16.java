package app.proto;

/**
 * Implements MessageLiteOrBuilder directly; everything beyond the constructor comes from
 * GeneratedMessageLite.Builder.
 */
public final class Message16 extends com.google.protobuf.GeneratedMessageLite.Builder implements com.google.protobuf.MessageLiteOrBuilder {
    public Message16(com.google.protobuf.GeneratedMessageLite defaultInstance) {
        super(defaultInstance);
    }
}
