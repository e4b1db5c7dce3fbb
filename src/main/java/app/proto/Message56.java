package app.proto;

/**
 * Implements L0_2 directly; the constructor only forwards its argument to X_2.
 */
public final class Message56 extends com.google.protobuf.GeneratedMessageLite.Builder implements com.google.protobuf.MessageLiteOrBuilder {
    public Message56(com.google.protobuf.GeneratedMessageLite protoBuilder) {
        super(protoBuilder);
    }
}
