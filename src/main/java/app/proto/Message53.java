package app.proto;

/**
 * No fields or methods of its own; everything is inherited from GeneratedMessageLite.Builder.
 */
public final class Message53 extends com.google.protobuf.GeneratedMessageLite.Builder implements Message53OrBuilder {
    public Message53(com.google.protobuf.GeneratedMessageLite protoBuilder) {
        super(protoBuilder);
    }
}
