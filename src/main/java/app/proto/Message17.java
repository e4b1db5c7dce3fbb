package app.proto;

/**
 * The constructor passes its argument unchanged to X_2; nothing else is declared.
 */
public final class Message17 extends com.google.protobuf.X_2 implements com.google.protobuf.L0_2 {
    public Message17(com.google.protobuf.d0_2 defaultInstance) {
        super(defaultInstance);
    }
}
