package app.proto;

/**
 * All behaviour is inherited from GeneratedMessageLite.Builder; the constructor only forwards its
 * argument.
 */
public final class Message14 extends com.google.protobuf.GeneratedMessageLite.Builder implements com.google.protobuf.MessageLiteOrBuilder {
    public Message14(com.google.protobuf.GeneratedMessageLite defaultInstance) {
        super(defaultInstance);
    }
}
