/*
 * Lists seventeen request kinds from OFFER to UPDATE_VIDEO_TRACK, with MESSAGE_NOT_SET last.
 * Reordering them changes ordinal().
 */
package app.proto;

public enum SignalRequestType {
    OFFER,
    ANSWER,
    TRICKLE,
    ADD_TRACK,
    MUTE,
    SUBSCRIPTION,
    TRACK_SETTING,
    LEAVE,
    UPDATE_LAYERS,
    SUBSCRIPTION_PERMISSION,
    SYNC_STATE,
    SIMULATE,
    PING,
    UPDATE_METADATA,
    PING_REQ,
    UPDATE_AUDIO_TRACK,
    UPDATE_VIDEO_TRACK,
    MESSAGE_NOT_SET
}
