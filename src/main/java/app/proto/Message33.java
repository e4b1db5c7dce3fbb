package app.proto;

/**
 * No fields or methods of its own; everything is inherited from GeneratedMessageLite.Builder.
 */
public final class Message33 extends com.google.protobuf.GeneratedMessageLite.Builder implements Message33OrBuilder {
    public Message33(com.google.protobuf.GeneratedMessageLite protoBuilder) {
        super(protoBuilder);
    }
}
