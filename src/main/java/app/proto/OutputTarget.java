/*
 * Offers FILE or WEBSOCKET_URL targets, with OUTPUT_NOT_SET as the last constant.
 */
package app.proto;

public enum OutputTarget {
    FILE,
    WEBSOCKET_URL,
    OUTPUT_NOT_SET
}
