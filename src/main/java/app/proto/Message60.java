package app.proto;

/**
 * Implements TimeoutTask, which extends L0_2, so it is still an L0_2.
 */
public final class Message60 extends com.google.protobuf.GeneratedMessageLite.Builder implements TimeoutTask {
    public Message60(com.google.protobuf.GeneratedMessageLite protoBuilder) {
        super(protoBuilder);
    }
}
