// Stand-in for the LiveKit client (io.livekit.android): a room, its participants and its events.
// It stands in for the LiveKit server too: rooms live in this process, keyed by URL and room name.
// A token is base64url of JSON {identity, name, room}; a server is known when
// its URL is ws(s):// and its host resolves. No media flows: each room owns an audio device that
// records while the microphone is published and plays once remote audio arrives.
package io.livekit.android.room

import app.rtc.AudioRecordStateLogger
import app.rtc.AudioTrackStateLogger
import app.rtc.ResourceCloser
import audio.PlaybackListener
import io.livekit.android.events.EventStream
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.room.track.RemoteTrackPublication
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoTrack
import kotlinx.coroutines.flow.MutableSharedFlow
import livekit.org.webrtc.EglBase
import livekit.org.webrtc.PeerConnectionFactory
import livekit.org.webrtc.audio.JavaAudioDeviceModule
import org.json.JSONObject
import room.event.DisconnectReason
import room.event.PublicationChanged
import room.event.PublicationMuted
import java.io.IOException
import java.net.InetAddress
import java.net.URI
import java.util.Base64

class Room {
    private val flow = MutableSharedFlow<RoomEvent>(extraBufferCapacity = 256)

    val events: EventStream<RoomEvent> = EventStream(flow)

    val localParticipant: LocalParticipant = LocalParticipant(this)

    private val remotes = LinkedHashMap<String, RemoteParticipant>()

    /** The others in the room, by participant sid. */
    val remoteParticipants: Map<String, RemoteParticipant> get() = synchronized(rooms) { LinkedHashMap(remotes) }

    /** URL and room name while connected. */
    private var key: String? = null

    private val device = JavaAudioDeviceModule(AudioRecordStateLogger(), AudioTrackStateLogger(object : PlaybackListener {
        override fun onPlaybackStart() {}
        override fun onPlaybackStop() {}
    }))
    private val egl = EglBase()
    private val factory = PeerConnectionFactory()

    suspend fun connect(url: String, token: String) {
        val uri = URI(url)
        if (uri.scheme != "ws" && uri.scheme != "wss" || uri.host == null) throw IOException("not a LiveKit server: $url")
        InetAddress.getByName(uri.host)
        val claims = try {
            JSONObject(String(Base64.getUrlDecoder().decode(token)))
        } catch (e: Exception) {
            throw IOException("bad token", e)
        }
        val identity = claims.optString("identity")
        val roomName = claims.optString("room")
        if (identity.isEmpty() || roomName.isEmpty()) throw IOException("token names no identity or room")
        synchronized(rooms) {
            check(key == null) { "already connected" }
            localParticipant.sid = "PA_" + ++sids
            localParticipant.identity = identity
            localParticipant.name = claims.optString("name")
            val k = "$url\n$roomName"
            key = k
            val others = rooms.getOrPut(k) { mutableListOf() }
            others.forEach { it.arrived(localParticipant); arrived(it.localParticipant) }
            others += this
        }
    }

    fun disconnect() {
        val others = synchronized(rooms) {
            val k = key ?: return
            key = null
            remotes.clear()
            val list = rooms.getValue(k)
            list.remove(this)
            if (list.isEmpty()) rooms.remove(k)
            list.toList()
        }
        others.forEach { it.left(localParticipant.sid) }
        flow.tryEmit(RoomEvent.Disconnected(this, DisconnectReason.LOCAL))
    }

    /** Leaves the room and frees the audio device, the EGL holder and the factory. */
    fun release() {
        disconnect()
        ResourceCloser(1, device).close()
        ResourceCloser(2, egl).close()
        ResourceCloser(3, factory).close()
    }

    /** Our [source] was published, muted or unmuted: the others see it. */
    internal fun published(source: Track.Source, enabled: Boolean) {
        if (source == Track.Source.MICROPHONE && enabled) device.startRecording()
        val others = synchronized(rooms) { rooms[key]?.filter { it !== this }.orEmpty() }
        others.forEach { it.mirror(localParticipant, source) }
    }

    /** [p] joined the room we are in. */
    private fun arrived(p: LocalParticipant) {
        val r = RemoteParticipant(p.sid, p.identity, p.name)
        remotes[p.sid] = r
        flow.tryEmit(RoomEvent.ParticipantConnected())
        Track.Source.values().forEach { mirror(p, it) }
    }

    /** The participant [sid] left the room we are in. */
    private fun left(sid: String) {
        val r = synchronized(rooms) { remotes.remove(sid) } ?: return
        flow.tryEmit(RoomEvent.ParticipantDisconnected(this, r))
    }

    /** Brings our copy of [from]'s [source] publication in line with it. */
    private fun mirror(from: Participant, source: Track.Source) {
        val r = synchronized(rooms) { remotes[from.sid] } ?: return
        val pub = from.getTrackPublication(source) ?: return
        val mine = r.getTrackPublication(source)
        if (mine == null) {
            val track = if (source == Track.Source.MICROPHONE) Track() else VideoTrack()
            val sub = RemoteTrackPublication(track, pub.muted)
            r.publications[source] = sub
            if (source == Track.Source.MICROPHONE) device.startPlayout()
            flow.tryEmit(RoomEvent.TrackSubscribed(this, track, sub, r))
        } else if (mine.muted != pub.muted) {
            mine.muted = pub.muted
            flow.tryEmit(if (pub.muted) PublicationMuted(this, mine, r) else PublicationChanged(this, mine, r))
        }
    }

    private companion object {
        /** The rooms of the server: the connected Room objects by URL and room name. */
        val rooms = HashMap<String, MutableList<Room>>()
        var sids = 0
    }
}
