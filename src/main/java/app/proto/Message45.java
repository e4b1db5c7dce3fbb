package app.proto;

/**
 * All behaviour is inherited from GeneratedMessageLite.Builder; the constructor only forwards its
 * argument.
 */
public final class Message45 extends com.google.protobuf.GeneratedMessageLite.Builder implements com.google.protobuf.MessageLiteOrBuilder {
    public Message45(com.google.protobuf.GeneratedMessageLite protoBuilder) {
        super(protoBuilder);
    }
}
