package serialization;

import kotlinx.serialization.KSerializer;
import kotlinx.serialization.internal.InlineClassDescriptor;
import kotlinx.serialization.internal.InlineClassDescriptorKt;

/**
 * Descriptor makers. Java, because Kotlin code may not name InlineClassDescriptor (it is internal
 * to kotlinx-serialization), while the fragments' field has that type.
 */
public final class Descriptors {
    private Descriptors() {}

    /** The descriptor of an inline class called name that wraps what serializer writes. */
    public static InlineClassDescriptor inlineDescriptor(String name, KSerializer<?> serializer) {
        return (InlineClassDescriptor) InlineClassDescriptorKt.InlinePrimitiveDescriptor(name, serializer);
    }
}
