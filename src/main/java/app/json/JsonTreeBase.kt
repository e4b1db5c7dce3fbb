package app.json

import functions.IndexedFunction

/** Base of the JSON tree serializers: the configuration they follow and the function they run. */
abstract class JsonTreeBase(val configuration: JsonConfiguration, val function: IndexedFunction)
