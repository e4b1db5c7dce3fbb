package app.proto;

/**
 * Abstract, so never instantiated directly; the constant is built once during class
 * initialisation.
 */
public abstract class EmptyStringDefaults {
    public static final com.google.protobuf.E0_2 EMPTY_STRING_DEFAULT;

    static {
        com.google.protobuf.L1 stringType = com.google.protobuf.P1.STRING;
        EMPTY_STRING_DEFAULT = new com.google.protobuf.E0_2(stringType, "", stringType, "");
    }
}
