package ru.cytelio.efir.app

import android.app.Notification
import android.app.NotificationManager
import android.telecom.Connection
import android.telecom.DisconnectCause
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.webrtc.PeerConnection
import stand.Stand
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit

/** A 1:1 call between the app (bob, calling) and ann when the network between them or the app's Tinode link fails. */
@RunWith(RobolectricTestRunner::class)
class CallRecoveryTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var ann: CallPeer
    private lateinit var nc: NativeCall
    private lateinit var sys: Connection

    @Before
    fun start() {
        Stand.ensureRunning()
        CallPeer.appAs("bob")
        ann = CallPeer("ann", "usrBob")
        await { ann.subbed }
        WebBridge(Robolectric.buildActivity(MainActivity::class.java).create().get()).startCall("usrAnn", true, "Анна")
        nc = CallController.call!!
        sys = Telecom.conn!!
        await { ann.seq != 0 && ann.seq == nc.callId }
        ann.note("accept")
        await { nc.phase == NativeCall.Phase.CONNECTED && ann.pc.connectionState() == PeerConnection.PeerConnectionState.CONNECTED }
    }

    @After
    fun stop() {
        PeerConnection.cutNetwork(false)
        post("/stand/tinode/ws", JSONObject().put("refuse", false))
        CallController.hangup()
        val link = TinodeLink.forSpace(app, Spaces.forPush(null))
        await { ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); link.state == TinodeLink.State.READY }
        // The server's books close with ann's hang-up (the app's may not have reached it).
        ann.note("hang-up")
        await { ann.states.lastOrNull() == "finished" }
        ann.close()
        // The tests after these get a link over WebSocket again.
        link.close()
    }

    @Test
    fun cutNetworkReconnectsWithIceRestartsOrEndsAfterTheDeadline() {
        PeerConnection.cutNetwork(true)
        await { nc.reconnecting }
        PeerConnection.cutNetwork(false)
        // The first try, after a settling pause: the app offers new ICE credentials, ann answers.
        ShadowLooper.idleMainLooper(CallReconn.SETTLE_MS, TimeUnit.MILLISECONDS)
        await { !nc.reconnecting && ann.pc.connectionState() == PeerConnection.PeerConnectionState.CONNECTED }
        assertEquals(2, ann.events.count { it == "offer" })
        assertEquals(NativeCall.Phase.CONNECTED, nc.phase)

        PeerConnection.cutNetwork(true)
        await { nc.reconnecting }
        ShadowLooper.idleMainLooper(CallReconn.RECONNECT_MS, TimeUnit.MILLISECONDS)
        assertEquals(NativeCall.Phase.ENDED to CsLogic.End.ERROR, nc.phase to nc.endedAs)
        assertEquals(DisconnectCause.ERROR, sys.disconnectCause.code)
    }

    @Test
    fun holdResumeAndByeGoOverTheRelayWhileTinodeIsDown() {
        val svc = Robolectric.buildService(OngoingCallService::class.java, generateSequence { shadowOf(app).nextStartedService }
            .first { it.component?.className == OngoingCallService::class.java.name }).create().startCommand(0, 1).get()
        // Ann's hold is on the relay; the app takes it once its link is down (WebSocket refused) and it polls.
        ann.relay("", JSONObject().put("ev", "ctl").put("k", "a1").put("data", JSONObject().put("text", CallRelay.holdMsg(true, ann.seq))))
        post("/stand/tinode/ws", JSONObject().put("refuse", true))
        post("/stand/tinode/drop", JSONObject().put("login", "bob"))
        await { nc.peerHeld }

        // The system holds the app's call: ann hears of it over the relay; "Вернуться" on the notification resumes it.
        // Rebuilt a while later, the notification still counts the call's time from its start.
        Thread.sleep(10)
        sys.onHold()
        val n = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(OngoingCallService.NOTIF_ID)
        assertEquals(shadowOf(svc).lastForegroundNotification.`when`, n.`when`)
        assertEquals("Звонок на удержании" to "Вернуться", n.extras.getString(Notification.EXTRA_TITLE) to n.actions[0].title.toString())
        svc.onStartCommand(shadowOf(n.actions[0].actionIntent).savedIntent, 0, 2)
        assertEquals(false to Connection.STATE_ACTIVE, nc.held to sys.state)
        CallController.hangup()
        await { annGot() == setOf("hold", "resume", "bye") }
    }

    @Test
    fun aByeEndsTheCallAtOnceAsARemoteHangUp() {
        ann.note("ctl", JSONObject().put("text", CallReconn.byeMsg(ann.seq)))
        await { nc.phase == NativeCall.Phase.ENDED }
        // Before the server's state moved on: the bye alone ended it.
        assertEquals(CsLogic.End.REMOTE to "accepted", nc.endedAs to nc.srvState)
    }

    /** The kinds of the control texts the app left ann on the relay. */
    private fun annGot() = ann.relay("/poll", JSONObject().put("after", 0)).getJSONArray("msgs").let { m ->
        (0 until m.length()).map { m.getJSONObject(it) }.filter { it.getString("ev") == "ctl" }
            .map { JSONObject(it.getJSONObject("data").getString("text")).getString("t") }.toSet()
    }

    private fun post(path: String, body: JSONObject) = (URL(Stand.BASE + path).openConnection() as HttpURLConnection).run {
        requestMethod = "POST"; doOutput = true
        outputStream.use { it.write(body.toString().toByteArray()) }
        assertEquals(200, responseCode)
    }

    private fun <T> await(get: () -> T?): T = PushTest().await(get)
}
