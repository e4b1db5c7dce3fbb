package app.proto;

/**
 * All behaviour is inherited from GeneratedMessageLite.Builder; the constructor only forwards its
 * argument.
 */
public final class Message30 extends com.google.protobuf.GeneratedMessageLite.Builder implements Message30OrBuilder {
    public Message30(com.google.protobuf.GeneratedMessageLite protoBuilder) {
        super(protoBuilder);
    }
}
