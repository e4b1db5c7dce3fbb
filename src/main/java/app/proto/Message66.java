package app.proto;

/**
 * All behaviour is inherited from GeneratedMessageLite.Builder; the constructor only forwards its
 * argument.
 */
public final class Message66 extends com.google.protobuf.GeneratedMessageLite.Builder implements com.google.protobuf.MessageLiteOrBuilder {
    public Message66(com.google.protobuf.GeneratedMessageLite protoBuilder) {
        super(protoBuilder);
    }
}
