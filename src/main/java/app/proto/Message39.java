package app.proto;

/**
 * Implements L0_2 directly; the constructor only hands its argument to X_2.
 */
public final class Message39 extends com.google.protobuf.GeneratedMessageLite.Builder implements com.google.protobuf.MessageLiteOrBuilder {
    public Message39(com.google.protobuf.GeneratedMessageLite protoBuilder) {
        super(protoBuilder);
    }
}
