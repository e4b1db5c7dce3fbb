/*
 * Holds one shared inline-class descriptor for unquoted JSON literals.
 */
package app.json;

import kotlinx.serialization.internal.InlineClassDescriptor;

import serialization.Descriptors;
import serialization.ValueSerializer;

public abstract class JsonUnquotedLiteralHolder {
    /**
     * Built once when the class initializes, pairing the serial name with
     * ValueSerializer.INSTANCE; every reader gets the same instance.
     */
    public static final InlineClassDescriptor unquotedLiteralDescriptor = Descriptors.inlineDescriptor("kotlinx.serialization.json.JsonUnquotedLiteral", ValueSerializer.INSTANCE);
}
