/*
 * JSON settings holder whose toString output depends on which constructor built it: the boolean
 * constructor sets kind 0, the no-argument one sets kind 1.
 */
package app.json;

public final class JsonConfiguration {
    public final int kind;
    /**
     * Not final, so it can be changed after construction; the no-argument constructor leaves it
     * false.
     */
    public boolean ignoreUnknownKeys;

    public JsonConfiguration() {
        this.kind = 1;
    }

    @Override
    public String toString() {
        // Only kind 0 prints the fixed settings text; for example new JsonConfiguration(true)
        // prints "ignoreUnknownKeys=true" and every other value in the text stays constant.
        switch (this.kind) {
            case 0:
                return "JsonConfiguration(encodeDefaults=false, ignoreUnknownKeys=" + this.ignoreUnknownKeys + ", isLenient=false, allowStructuredMapKeys=false, prettyPrint=false, explicitNulls=true, prettyPrintIndent='    ', coerceInputValues=false, useArrayPolymorphism=false, classDiscriminator='type', allowSpecialFloatingPointValues=false, useAlternativeNames=true, namingStrategy=null)";
            default:
                return super.toString();
        }
    }

    public JsonConfiguration(boolean ignoreUnknownKeys) {
        this.kind = 0;
        this.ignoreUnknownKeys = ignoreUnknownKeys;
    }
}
