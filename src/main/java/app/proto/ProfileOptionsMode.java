/*
 * Has the same constants as ProfileMode, but its values cannot be used in place of ProfileMode's.
 */
package app.proto;

public enum ProfileOptionsMode {
    PRESET,
    ADVANCED,
    OPTIONS_NOT_SET
}
