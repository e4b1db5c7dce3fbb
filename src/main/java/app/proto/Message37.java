package app.proto;

/**
 * Implements L0_2 directly; everything beyond the constructor comes from X_2.
 */
public final class Message37 extends com.google.protobuf.GeneratedMessageLite.Builder implements com.google.protobuf.MessageLiteOrBuilder {
    public Message37(com.google.protobuf.GeneratedMessageLite protoBuilder) {
        super(protoBuilder);
    }
}
