package app.proto;

/**
 * Same construction as EmptyStringDefaults; each class holds its own separate GeneratedMessageLite
 * instance.
 */
public abstract class EmptyStringHolder {
    public static final com.google.protobuf.MapEntryLite EMPTY_STRING_DEFAULT;

    static {
        com.google.protobuf.WireFormat.FieldType stringType = com.google.protobuf.WireFormat.FieldType.STRING;
        EMPTY_STRING_DEFAULT = com.google.protobuf.MapEntryLite.newDefaultInstance(stringType, "", stringType, "");
    }
}
