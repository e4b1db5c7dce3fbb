package app.proto;

/**
 * Implements MessageLiteOrBuilder directly; everything beyond the constructor comes from
 * GeneratedMessageLite.Builder.
 */
public final class Message52 extends com.google.protobuf.GeneratedMessageLite.Builder implements com.google.protobuf.MessageLiteOrBuilder {
    public Message52(com.google.protobuf.GeneratedMessageLite protoBuilder) {
        super(protoBuilder);
    }
}
