package app.proto;

/**
 * Implements MessageLiteOrBuilder directly; everything beyond the constructor comes from
 * GeneratedMessageLite.Builder.
 */
public final class Message21 extends com.google.protobuf.GeneratedMessageLite.Builder implements com.google.protobuf.MessageLiteOrBuilder {
    public Message21(com.google.protobuf.GeneratedMessageLite defaultInstance) {
        super(defaultInstance);
    }
}
