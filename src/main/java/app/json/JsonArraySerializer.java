/*
 * Array serializer that passes its configuration and function unchanged to JsonTreeBase and adds
 * nothing else.
 */
package app.json;

import functions.IndexedFunction;

public final class JsonArraySerializer extends JsonTreeBase {
    public JsonArraySerializer(JsonConfiguration jsonConfiguration, IndexedFunction function) {
        super(jsonConfiguration, function);
    }
}
