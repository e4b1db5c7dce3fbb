/*
 * Lists twenty-two response kinds from JOIN to TRACK_SUBSCRIBED, then MESSAGE_NOT_SET. ANSWER and
 * OFFER come in the opposite order from SignalRequestType, so their ordinals differ.
 */
package app.proto;

public enum SignalResponseType {
    JOIN,
    ANSWER,
    OFFER,
    TRICKLE,
    UPDATE,
    TRACK_PUBLISHED,
    LEAVE,
    MUTE,
    SPEAKERS_CHANGED,
    ROOM_UPDATE,
    CONNECTION_QUALITY,
    STREAM_STATE_UPDATE,
    SUBSCRIBED_QUALITY_UPDATE,
    SUBSCRIPTION_PERMISSION_UPDATE,
    REFRESH_TOKEN,
    TRACK_UNPUBLISHED,
    PONG,
    RECONNECT,
    PONG_RESP,
    SUBSCRIPTION_RESPONSE,
    REQUEST_RESPONSE,
    TRACK_SUBSCRIBED,
    MESSAGE_NOT_SET
}
