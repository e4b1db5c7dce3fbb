/*
 * Runs a single group call on a LiveKit Room and reports its state to the WebView and to the
 * native call screen. join() validates the request, resets the shared flags, creates the room,
 * starts an event collector and then connects in a coroutine on a main-thread scope. The muted,
 * held and cameraOff flags are read again when the connection completes, so changes made before
 * then are still applied. finish() is the one teardown path for a failed connect, a server or
 * network drop, and leave(). Clearing room first means a second teardown does nothing.
 */
package ru.cytelio.efir.app

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import io.livekit.android.LiveKit
import io.livekit.android.events.RoomEvent
import io.livekit.android.events.collect
import io.livekit.android.room.Room
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoTrack
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject

// Групповой звонок через LiveKit. Состояние уходит в WebView через BridgeGuard.
object GroupCall {
    /**
     * Snapshot of one remote participant built by peers(); video and screen are null when that
     * publication is muted or absent.
     */
    data class Peer(
        val id: String, val name: String, val muted: Boolean, val speaking: Boolean, val video: VideoTrack?,
        val screen: VideoTrack? = null
    )

    /**
     * A non-null room means a call is active; coroutines and events compare their own room with
     * this one to detect that the call has already ended.
     */
    var room: Room? = null; private set
    var connected = false; private set
    var reconnecting = false; private set
    var muted = false; private set
    var held = false; private set
    var cameraOff = false; private set
    // Идёт ли показ нашего экрана.
    val sharing: Boolean get() = try { room?.localParticipant?.getTrackPublication(Track.Source.SCREEN_SHARE)?.muted?.not() ?: false } catch (_: Throwable) { false }
    var topic = ""; private set
    var space = ""; private set
    var title = ""; private set
    /**
     * Defaults to true when the request omits audioOnly, and it also sets the initial cameraOff in
     * join().
     */
    var audioOnly = true; private set
    // Время фактического подключения (а не join()); 0, пока не подключились.
    var startedAt = 0L; private set

    /**
     * Always invoked through main.post, so the listener runs on the main thread even when a change
     * comes from a coroutine.
     */
    var onChange: (() -> Unit)? = null
    val active get() = room != null
    private val main = Handler(Looper.getMainLooper())
    private var scope: CoroutineScope? = null
    private var evJob: Job? = null
    private var app: Context? = null

    private fun changed() { main.post { onChange?.invoke() } }
    @Throws(JSONException::class)
    private fun event(type: String, data: JSONObject, topic: String = this.topic, space: String = this.space) {
        // This writes topic and space into the caller's object: the call's current values, or a
        // refused join request's own.
        data.put("topic", topic).put("space", space)
        // Both arguments are escaped by BridgeGuard.jsLit, and the && guard skips the call when
        // the page has not defined the handler.
        val js = "window.__efirGroupEvent && window.__efirGroupEvent(${BridgeGuard.jsLit(type)},${BridgeGuard.jsLit(data.toString())})"
        main.post { MainActivity.evalJs(js) }
    }

    fun join(ctx: Context, json: String) {
        // Malformed JSON is only logged; no event reaches the page because its topic and space are
        // unknown.
        val o = try { JSONObject(json) } catch (e: Exception) { NatLog.now("nat_g_bad", ""); return }
        val url = o.optString("url"); val token = o.optString("token")
        if (url.isEmpty() || token.isEmpty()) {
            // Passes the refused request's topic and space, so the current call's fields stay
            // unchanged.
            event("failed", JSONObject().put("why", "no-token"), o.optString("topic"), o.optString("space")); return
        }
        if (active) {
            // Повторный вход не перебивает живую комнату, а просто возвращает в неё.
            NatLog.now("nat_g_again", "topic=${o.optString("topic")}")
            GroupCallActivity.open(ctx); return
        }
        if (CallController.busy) {
            // Параллельно с 1-на-1 групповой звонок не стартуем.
            event("failed", JSONObject().put("why", "busy"), o.optString("topic"), o.optString("space")); return
        }
        app = ctx.applicationContext
        title = o.optString("title").ifBlank { "Групповой звонок" }
        topic = o.optString("topic"); space = o.optString("space")
        audioOnly = o.optBoolean("audioOnly", true)
        // The object outlives calls, so every flag from a previous call is reset here.
        connected = false; reconnecting = false; muted = false; held = false
        cameraOff = audioOnly; startedAt = 0L

        val r = LiveKit.create(ctx.applicationContext)
        room = r
        // With SupervisorJob, a failing child such as the connect coroutine does not cancel the
        // sibling event collector.
        val s = CoroutineScope(SupervisorJob() + Dispatchers.Main)
        scope = s
        // The collector starts before connect(), so events raised during connection reach
        // onRoomEvent.
        evJob = s.launch { r.events.collect { onRoomEvent(r, it) } }

        NatLog.now("nat_g_join", "topic=$topic video=${!audioOnly}")
        // The "grp:$topic" key must match the one later passed to Telecom.active and
        // Telecom.ended.
        Telecom.outgoing(ctx, space, "grp:$topic", title, video = !audioOnly, group = true)
        OngoingCallService.start(ctx, audioOnly, nativeCall = true)
        GroupCallActivity.open(ctx)

        s.launch {
            val t0 = System.currentTimeMillis()
            try {
                r.connect(url, token)
            } catch (e: Throwable) {
                NatLog.now("nat_g_connect_fail", (e.message ?: e::class.java.simpleName).take(120))
                // failed=true makes finish report an ERROR end and send a "failed" event instead
                // of "left".
                finish("connect-failed", failed = true); return@launch
            }
            // If the call was torn down while connecting, room no longer holds r and nothing is
            // marked connected.
            if (room !== r) return@launch // успели выйти пока коннектились
            connected = true; startedAt = System.currentTimeMillis()
            Telecom.active("grp:$topic")
            NatLog.now("nat_g_connected", "${startedAt - t0}ms already=${r.remoteParticipants.size}")
            // Микрофон публикуем сразу, камеру — только для видеозвонка.
            // A mute, hold or camera-off made while connecting still holds.
            try {
                // For example, muted=false with held=true still publishes the microphone disabled.
                r.localParticipant.setMicrophoneEnabled(!muted && !held)
                if (!audioOnly && !cameraOff) r.localParticipant.setCameraEnabled(true)
            } catch (e: Throwable) {
                NatLog.now("nat_g_publish_fail", (e.message ?: "").take(120))
            }
            // n counts the remote participants plus ourselves: two remotes give 3.
            event("connected", JSONObject().put("n", r.remoteParticipants.size + 1))
            changed()
        }
    }

    // Общий финиш: и нас кикнули/оборвало, и сами вышли.
    private fun finish(why: String, failed: Boolean) {
        // A second call finds room already null and returns, so Telecom, the service and the page
        // are notified once.
        val r = room ?: return
        room = null
        // Zero if the call never connected; a call connected 65000 ms ago logs dur=65s and sends
        // ms=65000.
        val dur = if (startedAt > 0) System.currentTimeMillis() - startedAt else 0L
        NatLog.now("nat_g_end", "why=$why dur=${dur/1000}s")
        try { r.disconnect() } catch (_: Throwable) {}
        // Ресурсы комнаты освобождаем с задержкой после disconnect().
        val rr = r
        // room is already null, so the captured rr is released 500 ms later through the main
        // handler.
        main.postDelayed({ try { rr.release() } catch (_: Throwable) {} }, 500)
        evJob?.cancel(); evJob = null
        // Cancelling the scope also drops any pending mic, camera or screen-share coroutines.
        scope?.cancel(); scope = null
        connected = false; reconnecting = false; held = false
        // A failure always ends as ERROR; otherwise CsLogic.endOf maps the reason.
        Telecom.ended("grp:$topic", if (failed) CsLogic.End.ERROR else CsLogic.endOf(why, caller = true, answered = true))
        app?.let { OngoingCallService.stop(it) }
        event(if (failed) "failed" else "left", JSONObject().put("why", why).put("ms", dur))
        changed()
        GroupCallActivity.finishIfOpen()
    }

    private fun onRoomEvent(r: Room, e: RoomEvent) {
        // Events from a room that has already been finished or replaced are dropped.
        if (room !== r) return
        // A held call also disables audio tracks subscribed later, because new tracks arrive
        // enabled.
        when (e) {
            is RoomEvent.Disconnected -> {
                // Комнату закрыло без нашей команды — чистое завершение.
                NatLog.now("nat_g_disconnected", "reconnecting=$reconnecting")
                // A disconnect during reconnection is reported as "lost", otherwise as "server";
                // the return skips changed() because finish already called it.
                finish(if (reconnecting) "lost" else "server", failed = false)
                return
            }
            is RoomEvent.Reconnecting -> { reconnecting = true; event("state", JSONObject().put("s", "reconnecting")) }
            is RoomEvent.Reconnected -> { reconnecting = false; event("state", JSONObject().put("s", "connected")) }
            is RoomEvent.ParticipantConnected, is RoomEvent.ParticipantDisconnected ->
                event("peers", JSONObject().put("n", r.remoteParticipants.size + 1))
            is RoomEvent.TrackSubscribed -> {
                // На hold новые аудио-треки глушим сразу.
                if (held) remoteAudio(r, false)
            }
            else -> {}
        }
        changed()
    }

    /**
     * Only the underlying RTC tracks are enabled or disabled; subscriptions stay, and a failure on
     * one track does not stop the others.
     */
    private fun remoteAudio(r: Room, on: Boolean) {
        r.remoteParticipants.values.forEach { p ->
            p.audioTrackPublications.forEach { (_, track) ->
                track?.let { try { it.rtcTrack?.setEnabled(on) } catch (_: Throwable) {} }
            }
        }
    }

    /**
     * id falls back to sid, name falls back to identity and then to a placeholder, and a missing
     * microphone publication counts as muted.
     */
    fun peers(): List<Peer> {
        val r = room ?: return emptyList()
        return r.remoteParticipants.values.map { p ->
            Peer(
                id = p.identity ?: p.sid,
                name = p.name?.ifBlank { null } ?: (p.identity ?: "Участник"),
                muted = p.getTrackPublication(Track.Source.MICROPHONE)?.muted ?: true,
                speaking = p.isSpeaking,
                video = videoOf(p),
                screen = screenOf(p),
            )
        }
    }
    fun localVideo(): VideoTrack? = room?.localParticipant?.let(::videoOf)
    /**
     * A muted publication yields null, as does a missing track or one that is not a VideoTrack.
     */
    private fun videoOf(p: Participant): VideoTrack? {
        val pub = p.getTrackPublication(Track.Source.CAMERA)
        return if (pub?.muted == true) null else pub?.track as? VideoTrack
    }
    private fun screenOf(p: Participant): VideoTrack? {
        val pub = p.getTrackPublication(Track.Source.SCREEN_SHARE)
        return if (pub?.muted == true) null else pub?.track as? VideoTrack
    }

    // ── команды из грида ─────────────────────────────────────────────────
    fun toggleMute() {
        val r = room ?: return
        // The flag changes at once while the microphone follows asynchronously; it is live only
        // when neither muted nor held is set.
        muted = !muted
        // Telephony is told only on unmute, never on mute.
        if (!muted) Telecom.unmuteMic() // при включении микрофона снимаем mute и в телефонии
        scope?.launch {
            try { r.localParticipant.setMicrophoneEnabled(!muted && !held) } catch (_: Throwable) {}
        }
        NatLog.log("nat_g_mute", "$muted")
        changed()
    }
    fun toggleCamera() {
        val r = room ?: return
        // An audio-only call leaves cameraOff unchanged and sends no notification.
        if (audioOnly) return // в аудиозвонке камера не включается
        cameraOff = !cameraOff
        scope?.launch {
            try { r.localParticipant.setCameraEnabled(!cameraOff) } catch (_: Throwable) {}
            changed() // setCameraEnabled — suspend; стейт грида обновляем ещё раз после него
        }
        NatLog.log("nat_g_camera", "off=$cameraOff")
        changed()
    }
    // Результат (удалось ли включить/выключить показ экрана) отдаётся в done.
    fun setScreenShare(on: Boolean, data: Intent?, done: (Boolean) -> Unit) {
        // Without a room or scope, done(false) is called synchronously.
        val r = room ?: run { done(false); return }
        val s = scope ?: run { done(false); return }
        s.launch {
            val ok = try {
                r.localParticipant.setScreenShareEnabled(on, data); true
            } catch (e: Throwable) {
                NatLog.now("nat_g_screen_fail", "on=$on ${(e.message ?: e::class.java.simpleName).take(120)}"); false
            }
            NatLog.now("nat_g_screen", "on=$on ok=$ok", mapOf("topic" to topic, "on" to on))
            // done runs on the main dispatcher after the publish attempt, whether it succeeded or
            // failed.
            done(ok)
            changed()
        }
    }
    // Hold глушит свой микрофон и входящее аудио; камера не трогается.
    fun setHeld(on: Boolean) {
        val r = room ?: return
        // A repeated request for the current hold state changes nothing.
        if (held == on) return
        held = on
        scope?.launch {
            try { r.localParticipant.setMicrophoneEnabled(!muted && !on) } catch (_: Throwable) {}
        }
        // Incoming audio is switched synchronously, while the microphone change waits for the
        // coroutine.
        remoteAudio(r, !on)
        NatLog.now("nat_g_hold", "$on")
        changed()
    }
    /**
     * Does nothing when no call is active; the default reason is "local".
     */
    fun leave(why: String = "local") { if (active) finish(why, failed = false) }
}
