package app.proto;

/**
 * Implements TimeoutTask, which extends L0_2, so it is still an L0_2.
 */
public final class Message60 extends com.google.protobuf.X_2 implements TimeoutTask {
    public Message60(com.google.protobuf.d0_2 protoBuilder) {
        super(protoBuilder);
    }
}
