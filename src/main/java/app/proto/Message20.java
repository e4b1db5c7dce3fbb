package app.proto;

/**
 * No members of its own; the constructor just forwards to X_2.
 */
public final class Message20 extends com.google.protobuf.X_2 implements com.google.protobuf.L0_2 {
    public Message20(com.google.protobuf.d0_2 defaultInstance) {
        super(defaultInstance);
    }
}
