package app.proto;

/**
 * Implements L0_2 directly; the constructor only forwards its argument to X_2.
 */
public final class Message4 extends com.google.protobuf.GeneratedMessageLite.Builder implements com.google.protobuf.MessageLiteOrBuilder {
    public Message4(com.google.protobuf.GeneratedMessageLite defaultInstance) {
        super(defaultInstance);
    }
}
