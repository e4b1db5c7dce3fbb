package app.proto;

/**
 * No members beyond the constructor, which passes its argument straight to
 * GeneratedMessageLite.Builder.
 */
public final class Message32 extends com.google.protobuf.GeneratedMessageLite.Builder implements Message32OrBuilder {
    public Message32(com.google.protobuf.GeneratedMessageLite protoBuilder) {
        super(protoBuilder);
    }
}
