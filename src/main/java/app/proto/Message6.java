package app.proto;

/**
 * All behaviour is inherited from GeneratedMessageLite.Builder; the constructor only forwards its
 * argument.
 */
public final class Message6 extends com.google.protobuf.GeneratedMessageLite.Builder implements Message6OrBuilder {
    public Message6(com.google.protobuf.GeneratedMessageLite defaultInstance) {
        super(defaultInstance);
    }
}
