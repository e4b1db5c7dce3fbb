package serialization

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.serializer

/** Serializer of the plain string value an inline JSON literal wraps. */
object ValueSerializer : KSerializer<String> by String.serializer()
