package app.proto;

/**
 * Same construction as EmptyStringDefaults; each class holds its own separate E0_2 instance.
 */
public abstract class EmptyStringHolder {
    public static final com.google.protobuf.E0_2 EMPTY_STRING_DEFAULT;

    static {
        com.google.protobuf.L1 stringType = com.google.protobuf.P1.STRING;
        EMPTY_STRING_DEFAULT = new com.google.protobuf.E0_2(stringType, "", stringType, "");
    }
}
