package core

/** What a room is attached to and detached from (RoomConnector.attach/detach); no member is called yet. */
class RoomSource
