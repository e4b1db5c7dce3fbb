package app.proto;

/**
 * Implements MessageLiteOrBuilder directly; the constructor only forwards its argument to
 * GeneratedMessageLite.Builder.
 */
public final class Message4 extends com.google.protobuf.GeneratedMessageLite.Builder implements com.google.protobuf.MessageLiteOrBuilder {
    public Message4(com.google.protobuf.GeneratedMessageLite defaultInstance) {
        super(defaultInstance);
    }
}
