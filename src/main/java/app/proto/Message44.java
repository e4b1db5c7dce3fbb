package app.proto;

/**
 * No members of its own; the constructor just forwards to X_2.
 */
public final class Message44 extends com.google.protobuf.X_2 implements com.google.protobuf.L0_2 {
    public Message44(com.google.protobuf.d0_2 protoBuilder) {
        super(protoBuilder);
    }
}
