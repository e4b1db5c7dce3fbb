package app.proto;

/**
 * Adds no members; its constructor just hands its argument to GeneratedMessageLite.Builder.
 */
public final class Message48 extends com.google.protobuf.GeneratedMessageLite.Builder implements Message48OrBuilder {
    public Message48(com.google.protobuf.GeneratedMessageLite protoBuilder) {
        super(protoBuilder);
    }
}
