package app.proto;

/**
 * Implements MessageLiteOrBuilder directly; everything beyond the constructor comes from
 * GeneratedMessageLite.Builder.
 */
public final class Message28 extends com.google.protobuf.GeneratedMessageLite.Builder implements com.google.protobuf.MessageLiteOrBuilder {
    public Message28(com.google.protobuf.GeneratedMessageLite protoBuilder) {
        super(protoBuilder);
    }
}
