package proto;

public final class ProtoBuilder extends com.google.protobuf.X_2
        implements com.google.protobuf.L0_2 {
    /**
     * Hands the instance to the superclass unchanged; this class adds no state.
     */
    public ProtoBuilder(com.google.protobuf.d0_2 instance) {
        super(instance);
    }
}
