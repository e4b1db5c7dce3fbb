/*
 * Holds one process-wide mutable flag.
 */
package app.rtc;

public abstract class FeatureFlags {
    /**
     * Static and non-final; false until some code sets it.
     */
    public static boolean enabled;
}
