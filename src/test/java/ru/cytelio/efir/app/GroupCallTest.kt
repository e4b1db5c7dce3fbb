/*
 * Runs a LiveKit group call end to end under Robolectric. The page's FieldBridge joins a room, and
 * a second Room client connects with its own token, so the tests can check what the page, the
 * Telecom connection, OngoingCallService and GroupCallActivity each see. MainActivity is built
 * when the test instance is created. join() posts the request and then idles the main looper, so
 * the bridge's posted work finishes before any assertion. The page's view is read back by parsing
 * the last evaluated script. Started services are drained from the shadow application, so each
 * started() call consumes the intents it returns.
 */
package ru.cytelio.efir.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.telecom.Connection
import android.telecom.TelecomManager
import android.view.View
import android.widget.TextView
import io.livekit.android.events.RoomEvent
import io.livekit.android.events.collect
import io.livekit.android.room.Room
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoTrack
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowTelecomManager
import java.util.Base64

/** A group call the page starts through the second bridge, with a second room in the same LiveKit room. */
@RunWith(RobolectricTestRunner::class)
class GroupCallTest {
    private val app = RuntimeEnvironment.getApplication()
    private val url = "wss://site.example"
    private val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    /**
     * Fetched from the WebView's registered interfaces on every access. The cast throws if
     * "EfirField" holds any other type.
     */
    private val field get() = shadowOf(act.web).getJavascriptInterface("EfirField") as FieldBridge

    /**
     * The token is unsigned base64url JSON, padding included. Every token names room "standup", so
     * both clients in the first test ask for the same room.
     */
    private fun token(identity: String, name: String) = Base64.getUrlEncoder().encodeToString(
        JSONObject().put("identity", identity).put("name", name).put("room", "standup").toString().toByteArray())

    private fun join(url: String, token: String) {
        // Topic "grpT" and space "main" identify the call to the page. The title is what the first
        // test later expects at the start of the notification text. audioOnly false lets a camera
        // track be published.
        field.groupJoin(JSONObject().put("url", url).put("token", token).put("topic", "grpT").put("space", "main")
            .put("title", "Планёрка").put("audioOnly", false).toString())
        ShadowLooper.idleMainLooper()
    }

    /** The last event the page got, as type and data. */
    private fun page(): Pair<String, JSONObject> {
        // Only a call at the very end of the last evaluated script matches, and the !! throws if
        // there is none. For __efirGroupEvent("peers","{\"n\":2}"), group 1 is peers and group 2
        // is the escaped JSON.
        val m = Regex("""__efirGroupEvent\("(\w+)","(.*)"\)$""").find(shadowOf(act.web).lastEvaluatedJavascript)!!
        // The data arrives as a JS string literal, so its escaped quotes are restored before
        // parsing. For the example above this yields {"n":2}.
        return m.groupValues[1] to JSONObject(m.groupValues[2].replace("\\\"", "\""))
    }

    /**
     * Pulls queued service starts until the queue returns null, and keeps only those aimed at
     * OngoingCallService. Starts of other services are consumed and dropped.
     */
    private fun started() = generateSequence { shadowOf(app).nextStartedService }.filter { it.component?.className == OngoingCallService::class.java.name }.toList()

    @Test
    fun twoRoomsSeeEachOtherAndTheSystemCallFollows() {
        shadowOf(app).grantPermissions(Manifest.permission.MANAGE_OWN_CALLS)
        Telecom.debugForce(app, "on")
        // Together with the permission and the forced Telecom mode above, this lets the shadow
        // TelecomManager accept the call request, after which Telecom.conn is expected to exist.
        shadowOf(app.getSystemService(TelecomManager::class.java)).setCallRequestMode(ShadowTelecomManager.CallRequestMode.ALLOW_ALL)
        join(url, token("ann", "Анна"))
        val sys = Telecom.conn!!
        // Joining is expected to leave the system connection flagged as a group call and already
        // active, not ringing or dialing.
        assertTrue(sys.group && sys.state == Connection.STATE_ACTIVE)
        val start = started().single()
        // The service is built from the exact intent the join started, with startId 1. Its
        // foreground notification can then be inspected.
        val svc = Robolectric.buildService(OngoingCallService::class.java, start).create().startCommand(0, 1).get()
        // "android.text" is the notification's body text extra.
        assertTrue(shadowOf(svc).lastForegroundNotification.extras.getString("android.text")!!.startsWith("Планёрка"))

        val bob = Room(); val seen = mutableListOf<RoomEvent>()
        // With Dispatchers.Unconfined the collector runs right in the emitting thread, so events
        // reach seen without any dispatcher to pump.
        CoroutineScope(Dispatchers.Unconfined).launch { bob.events.collect { seen += it } }
        // runBlocking holds the test until the second client has connected and published its
        // microphone.
        runBlocking { bob.connect(url, token("bob", "Борис")); bob.localParticipant.setMicrophoneEnabled(true) }
        ShadowLooper.idleMainLooper()
        // A peers event with n = 2 means the page counts both participants.
        assertEquals("peers" to 2, page().let { it.first to it.second.getInt("n") })
        val ann = bob.remoteParticipants.values.single()
        assertEquals("Анна", ann.name)
        // Seen from the second client, the page's participant publishes a camera video track,
        // because the join asked for audioOnly false.
        assertTrue(ann.getTrackPublication(Track.Source.CAMERA)!!.track is VideoTrack)

        field.groupMute(); field.groupCamera()
        runBlocking { bob.localParticipant.setCameraEnabled(true) }
        ShadowLooper.idleMainLooper()
        assertTrue(ann.getTrackPublication(Track.Source.MICROPHONE)!!.muted && ann.getTrackPublication(Track.Source.CAMERA)!!.muted)
        // Asking for a screen share brings up GroupCallActivity. That grid then starts an activity
        // for a result, and the test answers it with RESULT_OK.
        field.groupScreen(true)
        val grid = Robolectric.buildActivity(GroupCallActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        shadowOf(grid).receiveResult(shadowOf(grid).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent())
        // After consent the service receives one more start intent, startId 2; single() fails if
        // there is not exactly one.
        svc.onStartCommand(started().single(), 0, 2)
        ShadowLooper.idleMainLooper()
        assertFalse(ann.getTrackPublication(Track.Source.SCREEN_SHARE)!!.muted)
        // FIND_VIEWS_WITH_TEXT collects every view whose text contains the name. Here that is the
        // speaking label and the camera tile, in layout order.
        val views = ArrayList<View>().also { grid.window.decorView.findViewsWithText(it, "Борис", View.FIND_VIEWS_WITH_TEXT) }
        assertEquals(listOf("Борис · говорит", "▶ Борис: камера"), views.map { (it as TextView).text.toString() })
        // The camera tile carries the remote VideoTrack in its tag.
        assertTrue(views[1].tag is VideoTrack)

        // Holding the system connection is expected to silence incoming audio. This is checked at
        // the WebRTC track level inside the app's own GroupCall.room.
        sys.onHold()
        ShadowLooper.idleMainLooper()
        // audioTrackPublications pairs each publication with its track, and second is the track.
        val bobAudio = GroupCall.room!!.remoteParticipants.values.single().audioTrackPublications.single().second!!
        assertFalse(bobAudio.rtcTrack!!.enabled())

        field.groupLeave()
        ShadowLooper.idleMainLooper()
        // Leaving must disconnect the page's participant from the room. The second client's last
        // collected event proves it.
        assertEquals("ann", (seen.last() as RoomEvent.ParticipantDisconnected).participant.identity)
        assertTrue(Telecom.conn == null && sys.state == Connection.STATE_DISCONNECTED)
        // The service receives ACTION_STOP as its only new start.
        assertEquals(OngoingCallService.ACTION_STOP, started().single().action)
        assertEquals("left", page().first)
        assertTrue(grid.isFinishing)
        bob.release()
    }

    @Test
    fun endOnTheNotificationLeavesTheGroupCall() {
        join(url, token("ann", "Анна"))
        val svc = Robolectric.buildService(OngoingCallService::class.java, started().single()).create().startCommand(0, 1).get()
        // Replays the PendingIntent of the notification's last action into the service, as a tap
        // on that action would.
        svc.onStartCommand(shadowOf(shadowOf(svc).lastForegroundNotification.actions.last().actionIntent).savedIntent, 0, 2)
        ShadowLooper.idleMainLooper()
        assertEquals("left", page().first)
        assertFalse(GroupCall.active)
    }

    @Test
    fun aJoinFailsOnABadTokenOrServerOrWhileAOneToOneCallIsOn() {
        // Two failures: a malformed token at the usual URL, and a well-formed token at an
        // unreachable host. Both must report "connect-failed" and leave no active call.
        for ((u, t) in listOf(url to "not-a-token", "wss://nowhere.example" to token("ann", "Анна"))) {
            join(u, t)
            assertEquals("failed" to "connect-failed", page().let { it.first to it.second.getString("why") })
            assertFalse(GroupCall.active)
        }
        // Refused as busy: the page hears of the call it asked for, not of the one before.
        CallController.accept(app, "usrAnn", "5", "Анна", true)
        // A one-to-one call was accepted just before this join. Topic "grpU" and space "work"
        // differ from the earlier joins, so the failure can be matched to this request.
        field.groupJoin(JSONObject().put("url", url).put("token", token("ann", "Анна")).put("topic", "grpU").put("space", "work").toString())
        ShadowLooper.idleMainLooper()
        CallController.hangup()
        // The call's link, made here without a login, goes with it.
        TinodeLink.forSpace(app, Spaces.current()).close()
        // The destructured pair is the event type and its data.
        assertEquals(listOf("failed", "busy", "grpU", "work"), page().let { (type, d) -> listOf(type, d.getString("why"), d.getString("topic"), d.getString("space")) })
    }
}
