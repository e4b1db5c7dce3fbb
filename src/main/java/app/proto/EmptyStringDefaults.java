/*
 * Builds one shared protobuf map-entry default whose key and value types are both STRING.
 */
package app.proto;

public abstract class EmptyStringDefaults {
    /**
     * Assigned once in the static block, so every reader shares this single instance.
     */
    public static final com.google.protobuf.MapEntryLite EMPTY_STRING_DEFAULT;

    static {
        com.google.protobuf.WireFormat.FieldType stringType = com.google.protobuf.WireFormat.FieldType.STRING;
        EMPTY_STRING_DEFAULT = com.google.protobuf.MapEntryLite.newDefaultInstance(stringType, "", stringType, "");
    }
}
