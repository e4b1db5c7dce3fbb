/*
 * Lists PRESET and ADVANCED, with OPTIONS_NOT_SET as the third constant.
 */
package app.proto;

public enum ProfileMode {
    PRESET,
    ADVANCED,
    OPTIONS_NOT_SET
}
