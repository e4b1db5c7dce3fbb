/*
 * Names the FILE, STREAM and SEGMENTS kinds, with OUTPUT_NOT_SET last.
 */
package app.proto;

public enum OutputKind {
    FILE,
    STREAM,
    SEGMENTS,
    OUTPUT_NOT_SET
}
