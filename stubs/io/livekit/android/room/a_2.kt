// Stand-in for the LiveKit client (obfuscated): the room-side object RoomConnector attaches to a
// RoomSource and detaches again; no member of it is called.
package io.livekit.android.room

class a_2
