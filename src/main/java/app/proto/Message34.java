package app.proto;

/**
 * Implements MessageLiteOrBuilder directly; the constructor only forwards its argument to
 * GeneratedMessageLite.Builder.
 */
public final class Message34 extends com.google.protobuf.GeneratedMessageLite.Builder implements com.google.protobuf.MessageLiteOrBuilder {
    public Message34(com.google.protobuf.GeneratedMessageLite protoBuilder) {
        super(protoBuilder);
    }
}
