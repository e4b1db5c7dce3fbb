package app.proto;

/**
 * Implements L0_2 directly; the constructor only forwards its argument to X_2.
 */
public final class Message26 extends com.google.protobuf.GeneratedMessageLite.Builder implements com.google.protobuf.MessageLiteOrBuilder {
    public Message26(com.google.protobuf.GeneratedMessageLite protoBuilder) {
        super(protoBuilder);
    }
}
