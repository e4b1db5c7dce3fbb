/*
 * Primitive serializer that passes its configuration and function unchanged to JsonTreeBase and
 * adds nothing else.
 */
package app.json;

import functions.IndexedFunction;

public final class JsonPrimitiveSerializer extends JsonTreeBase {
    public JsonPrimitiveSerializer(JsonConfiguration jsonConfiguration, IndexedFunction function) {
        super(jsonConfiguration, function);
    }
}
