package app.proto;

/**
 * Implements MessageLiteOrBuilder directly; the constructor only hands its argument to
 * GeneratedMessageLite.Builder.
 */
public final class Message7 extends com.google.protobuf.GeneratedMessageLite.Builder implements com.google.protobuf.MessageLiteOrBuilder {
    public Message7(com.google.protobuf.GeneratedMessageLite defaultInstance) {
        super(defaultInstance);
    }
}
