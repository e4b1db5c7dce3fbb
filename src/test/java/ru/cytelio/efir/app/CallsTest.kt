/*
 * Runs whole native 1:1 calls between the app, logged in as bob, and CallPeer instances that act
 * as the other party through the Stand server at the site URL. Each test forces the Telecom path
 * on or off, starts a call from one side, and then drives answer, mute, speaker, decline, busy,
 * ring timeout, cancel and link drops. It checks the NativeCall phase and endedAs, the system
 * Connection state and disconnect cause, and the events and server states the peer records. Setup
 * must finish push registration for bob before any call, and teardown hangs up and closes every
 * peer so no call reaches the next test. Small helpers read and post to the stand's HTTP endpoints
 * and poll with await.
 */
package ru.cytelio.efir.app

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Handler
import android.os.Looper
import android.telecom.Connection
import android.telecom.DisconnectCause
import android.telecom.TelecomManager
import android.view.View
import android.widget.ImageButton
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowTelecomManager
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import stand.Stand
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit

/** Native 1:1 calls between the app (bob) and a second party driven here, through the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class CallsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Base address of the stand server's HTTP endpoints used by post, state, busyUntil and the
     * push fetch.
     */
    private val site = "https://site.example"
    /**
     * Every CallPeer made through peer(), kept so that stop can close them all after each test.
     */
    private val peers = ArrayList<CallPeer>()
    private val connected = PeerConnection.PeerConnectionState.CONNECTED

    /**
     * Setup order matters: the server, preferences and permissions are ready before the push token
     * is requested, and the test waits until the server maps that token to bob so pushes for bob
     * reach this device.
     */
    @Before
    fun start() {
        Stand.ensureRunning()
        // A MainActivity still reporting foreground from an earlier test is built and run through
        // pause, stop and destroy before the new test starts.
        if (MainActivity.isForeground()) Robolectric.buildActivity(MainActivity::class.java).setup().pause().stop().destroy()
        // commit writes the login and auth token synchronously, so they are stored before
        // PushToken.get runs below.
        app.getSharedPreferences("efir", 0).edit().putString("login", "bob").putString("authToken", "tok-bob-main").commit()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.MANAGE_OWN_CALLS)
        // An enabled package under the Google Play services name is installed in the shadow
        // package manager before the push token is asked for.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.google.android.gms"; applicationInfo = ApplicationInfo().apply { packageName = "com.google.android.gms"; enabled = true }
        })
        var token: String? = null
        // The token arrives through a callback; await polls until it is set, then until the
        // stand's devices map lists it under bob.
        PushToken.get(app) { token = it }
        val t = await { token }
        await { state().getJSONObject("devices").optString(t) == "bob" }
    }

    /**
     * Ends any call CallController still holds and closes each peer's connection, whichever way
     * the test ended.
     */
    @After
    fun stop() {
        CallController.hangup()
        peers.forEach { it.close() }
    }

    /**
     * Forces Telecom use on or off and lets the shadow TelecomManager allow every call request, so
     * "on" tests get a system Connection.
     */
    private fun telecom(on: Boolean) {
        Telecom.debugForce(app, if (on) "on" else "off")
        shadowOf(app.getSystemService(TelecomManager::class.java)).setCallRequestMode(ShadowTelecomManager.CallRequestMode.ALLOW_ALL)
    }

    /**
     * Telecom off: Ann's call rings through CallForegroundService, is accepted on
     * IncomingCallActivity, then muted, put on speaker and ended from CallActivity.
     */
    @Test
    fun peerCallsTheAppWhichRingsAnswersMutesSpeaksAndHangsUp() {
        telecom(false)
        val page = Robolectric.buildActivity(MainActivity::class.java).setup()
        val ann = peer("ann", "usrBob").apply { call() }
        // generateSequence drains the started services until one with ACTION_INCOMING appears;
        // await repeats the drain until it does.
        val ring = await { generateSequence { shadowOf(app).nextStartedService }.firstOrNull { it.action == CallForegroundService.ACTION_INCOMING } }
        // Starting that service posts the ringing notification, whose title must be Ann's display
        // name.
        val n = shadowOf(Robolectric.buildService(CallForegroundService::class.java, ring).create().startCommand(0, 1).get()).lastForegroundNotification
        assertEquals("Анна", n.extras.getString(Notification.EXTRA_TITLE))
        val nc = CallController.call!!
        // seq is the call id Ann's peer got for its call; the controller's call must be ringing
        // under that same id.
        assertEquals(NativeCall.Phase.INCOMING to ann.seq, nc.phase to nc.callId)

        // "Принять" on the ringing screen: offer, answer and ICE bring both ends up.
        val screenIntent = await { generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.component?.className == IncomingCallActivity::class.java.name } }
        click(Robolectric.buildActivity(IncomingCallActivity::class.java, screenIntent).setup().get(), "Принять")
        page.pause().stop().destroy()
        await { nc.phase == NativeCall.Phase.CONNECTED && ann.pc.connectionState() == connected }
        assertEquals(listOf("accepted"), ann.states)
        assertTrue(ann.events.containsAll(listOf("accept", "answer", "ice-candidate")))
        // During the call, bob's busy mark on the server lies in the future; after the hang-up it
        // drops to 0.
        assertTrue(busyUntil("usrBob") > System.currentTimeMillis())

        val screen = Robolectric.buildActivity(CallActivity::class.java).setup().get()
        click(screen, "Микрофон")
        click(screen, "Звук")
        // Each click toggles one setting: mute on the call, then the audio route to the speaker,
        // whose button then shows ic_volume.
        assertTrue(nc.muted && CallAudio.currentKind() == CallAudio.Kind.SPEAKER)
        assertEquals(R.drawable.ic_volume, shadowOf(button(screen, "Звук").drawable).createdFromResId)
        click(screen, "Завершить")
        // Ending on the call screen counts as LOCAL, finishes the screen and leaves CallController
        // without a call.
        assertEquals(CsLogic.End.LOCAL, nc.endedAs)
        assertTrue(screen.isFinishing && CallController.call == null)
        await { "hang-up" in ann.events && ann.states == listOf("accepted", "finished") && busyUntil("usrBob") == 0L }
    }

    /**
     * Telecom on: the app's outgoing call dials through a system Connection, and Ann's call back
     * is answered and ended through the Connection's own callbacks.
     */
    @Test
    fun appCallsThePeerThroughTelecomThenAnswersItsCallBack() {
        telecom(true)
        val ann = peer("ann", "usrBob")
        WebBridge(Robolectric.buildActivity(MainActivity::class.java).create().get()).startCall("usrAnn", true, "Анна")
        val sys = Telecom.conn!!
        val nc = CallController.call!!
        assertEquals(Connection.STATE_DIALING, sys.state)
        // seq stays 0 until the app's call reaches Ann, so this waits for the call to arrive and
        // for both sides to share one id.
        await { ann.seq != 0 && ann.seq == nc.callId }
        ann.note("accept")
        await { nc.phase == NativeCall.Phase.CONNECTED && ann.pc.connectionState() == connected }
        assertEquals(Connection.STATE_ACTIVE, sys.state)
        ann.note("hang-up")
        await { nc.phase == NativeCall.Phase.ENDED }
        // A hang-up by Ann disconnects the system Connection with cause REMOTE and clears
        // Telecom.conn.
        assertEquals(DisconnectCause.REMOTE to null, sys.disconnectCause.code to Telecom.conn)
        await { ann.states == listOf("accepted", "finished") }

        // Ann calls back: answered and hung up on the system's call UI.
        val (back, sys2) = ringing(ann)
        sys2.onAnswer()
        await { back.phase == NativeCall.Phase.CONNECTED && ann.pc.connectionState() == connected }
        assertEquals(Connection.STATE_ACTIVE, sys2.state)
        sys2.onDisconnect()
        // Disconnecting from the system UI ends the call as LOCAL with cause LOCAL.
        assertEquals(CsLogic.End.LOCAL to DisconnectCause.LOCAL, back.endedAs to sys2.disconnectCause.code)
        await { ann.states.lastOrNull() == "finished" }
    }

    @Test
    fun callEventsMadeWhileTheLinkIsNotLoggedInGoOnceItIs() {
        telecom(true)
        val ann = peer("ann", "usrBob")
        val link = TinodeLink.forSpace(app, Spaces.forPush(null))
        // down() waits for READY, has the stand drop bob's session, then waits for WAITING, so the
        // next step happens while the link reconnects.
        fun down() { await { link.state == TinodeLink.State.READY }; post("/stand/tinode/drop", JSONObject().put("login", "bob")); await { link.state == TinodeLink.State.WAITING } }
        // Answered on the system's call UI while the link waits to reconnect: the accept goes once it is logged in.
        down()
        val (nc, sys) = ringing(ann)
        sys.onAnswer()
        // Advancing the main looper by one second runs work posted for that time before the test
        // waits for the connection.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        await { nc.phase == NativeCall.Phase.CONNECTED && ann.pc.connectionState() == connected }
        // Hung up while the link is down: the server hears of it once the link is back, and Ann's next call rings.
        down()
        sys.onDisconnect()
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        await { ann.states == listOf("accepted", "finished") }
        // Declining Ann's next ring, with the server recording "declined", shows that call
        // handling goes on after the queued hang-up.
        ringing(ann).second.onReject()
        await { ann.states.lastOrNull() == "declined" }
    }

    @Test
    fun declineBusyMissedAndCancelEndTheCallAsMapped() {
        telecom(true)
        val ann = peer("ann", "usrBob")
        // A device token unique to this run keeps pushes from earlier runs out of Ann's queue.
        val annDevice = "ann-" + System.nanoTime()
        post("/messenger-api/push/fcm-register", JSONObject().put("token", annDevice).put("login", "ann").put("authToken", "tok-ann-main"))
        val annPushes = ArrayList<String>()
        // Long-polls the stand's push queue for Ann's device and adds each fetched type to
        // annPushes until the wanted type appears; types pile up until annPushes is cleared.
        fun annGot(type: String) = await {
            val m = JSONObject(URL("$site/stand/push/fetch?token=$annDevice&wait=200").readText()).getJSONArray("msgs")
            (0 until m.length()).forEach { annPushes.add(m.getJSONObject(it).getString("type")) }
            type in annPushes
        }
        // Waits for the call to end, then checks the outcome and the system disconnect cause
        // together.
        fun ended(nc: NativeCall, sys: Connection, end: CsLogic.End, cause: Int) {
            await { nc.phase == NativeCall.Phase.ENDED }
            assertEquals(end to cause, nc.endedAs to sys.disconnectCause.code)
        }
        val page = WebBridge(Robolectric.buildActivity(MainActivity::class.java).create().get())

        // Declined on the system's call UI: the server records it, the caller's device hears of it.
        ringing(ann).let { (nc, sys) -> sys.onReject(); ended(nc, sys, CsLogic.End.REJECTED, DisconnectCause.REJECTED) }
        // The stand's declines list must hold an entry for this call id, stored as a string,
        // declined by bob.
        await { state().getJSONArray("declines").let { d -> (0 until d.length()).map { d.getJSONObject(it) } }
            .any { it.getString("callId") == ann.seq.toString() && it.getString("by") == "bob" } }
        annGot("call_declined")
        await { ann.states.lastOrNull() == "declined" }

        // Bob's page already calls Ann: the app's call in that topic is busy.
        val web = peer("bob", "usrAnn").apply { call() }
        await { web.seq != 0 }
        page.startCall("usrAnn", true, "Анна")
        ended(CallController.call!!, Telecom.conn!!, CsLogic.End.BUSY, DisconnectCause.BUSY)
        web.note("hang-up")
        // Hanging up the page's call makes the server push call_cancel to Ann's device.
        annGot("call_cancel")

        // Nobody answers the app's call: it gives up after the ring time, the server makes it missed.
        annPushes.clear(); ann.states.clear()
        page.startCall("usrAnn", true, "Анна")
        val out = CallController.call!! to Telecom.conn!!
        await { out.first.callId != null && ann.seq == out.first.callId }
        // Advancing the looper by the ring time ends the unanswered outgoing call, seen here as
        // REMOTE, while the server marks it missed.
        ShadowLooper.idleMainLooper(NativeCall.RING_MS, TimeUnit.MILLISECONDS)
        ended(out.first, out.second, CsLogic.End.REMOTE, DisconnectCause.REMOTE)
        await { ann.states.lastOrNull() == "missed" }
        annGot("call_cancel")

        // The caller gave up and the cancel push came first.
        ringing(ann).let { (nc, sys) ->
            post("/stand/push", JSONObject().put("login", "bob").put("data", JSONObject().put("type", "call_cancel").put("topic", "usrAnn")))
            ended(nc, sys, CsLogic.End.MISSED, DisconnectCause.MISSED)
        }
        ann.states.clear()
        // Ann's own hang-up, arriving after the cancel, still leaves the server state at missed.
        ann.note("hang-up")
        await { ann.states.lastOrNull() == "missed" }
    }

    /**
     * Telecom off: the decline action on the ringing notification rejects the first call, and with
     * a call active on the page Ann's next call goes to the second-line notification.
     */
    @Test
    fun theRingingNotificationDeclinesAndTheSecondLineTakesTheNextCallNatively() {
        telecom(false)
        val ann = peer("ann", "usrBob")
        ann.call()
        val first = await { CallController.call?.takeIf { it.callId == ann.seq } }
        // "Отклонить" on the ringing notification.
        val ring = await { generateSequence { shadowOf(app).nextStartedService }.firstOrNull { it.action == CallForegroundService.ACTION_INCOMING } }
        val svc = Robolectric.buildService(CallForegroundService::class.java, ring).create().startCommand(0, 1)
        // The notification's first action intent is replayed into the same service as a second
        // start command.
        svc.withIntent(shadowOf(shadowOf(svc.get()).lastForegroundNotification.actions[0].actionIntent).savedIntent).startCommand(0, 2)
        assertEquals(NativeCall.Phase.ENDED to CsLogic.End.REJECTED, first.phase to first.endedAs)
        await { ann.states.lastOrNull() == "declined" }

        // During a call on the page, Ann's next call is offered as the second line: "Завершить и принять" takes it here.
        MainActivity.setWebCallActive(true)
        try {
            ann.call()
            // await waits until a notification with this id is posted; its second action opens
            // SecondLineActivity, and two seconds of main looper time let the hand-over run.
            val line2 = await { shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(11537) }
            Robolectric.buildActivity(SecondLineActivity::class.java, shadowOf(line2.actions[1].actionIntent).savedIntent).create()
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        } finally {
            // Reset in finally so no later test sees an active call on the page.
            MainActivity.setWebCallActive(false)
        }
        val next = CallController.call!!
        await { next.callId == ann.seq && next.phase == NativeCall.Phase.CONNECTED && ann.pc.connectionState() == connected }
    }

    /**
     * With WebSocket refused, the link comes back over long poll, and Ann's accept reaches the app
     * only through her relay copy.
     */
    @Test
    fun anAcceptSentAsTheLinkComesBackOverLongPollIsReadFromTheRelay() {
        telecom(false)
        val ann = peer("ann", "usrBob")
        WebBridge(Robolectric.buildActivity(MainActivity::class.java).create().get()).startCall("usrAnn", true, "Анна")
        val nc = CallController.call!!
        await { ann.seq != 0 && ann.seq == nc.callId }
        val link = TinodeLink.forSpace(app, Spaces.forPush(null))
        // The stand refuses WebSocket until the finally block, so the link has to come back over
        // long poll.
        post("/stand/tinode/ws", JSONObject().put("refuse", true))
        try {
            post("/stand/tinode/drop", JSONObject().put("login", "bob"))
            await { link.state == TinodeLink.State.WAITING }
            // Ann accepts while the app is not attached: her note is lost; her relay copy lands as the
            // link is logged in again (over long poll), after the app's last poll while it was down.
            ann.note("accept", viaRelay = false)
            // link.ready runs this once the link is logged in again; the relay message carries the
            // accept event with key "acc".
            link.ready { ann.relay("", JSONObject().put("ev", "accept").put("k", "acc").put("data", JSONObject().put("k", "acc"))) }
            await { ann.states.isNotEmpty() }
            // The main looper runs for one second so the app can read and act on the relay
            // message.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
            await { nc.phase == NativeCall.Phase.CONNECTED && ann.pc.connectionState() == connected }
        } finally {
            post("/stand/tinode/ws", JSONObject().put("refuse", false))
        }
        CallController.hangup()
        await { ann.states == listOf("accepted", "finished") }
        // The tests after this one get a link over WebSocket again.
        link.close()
    }

    /** [ann] calls the app, which rings through Telecom. */
    private fun ringing(ann: CallPeer): Pair<NativeCall, Connection> {
        // The earlier seq stops await from taking a call left over from before; then it waits for
        // the system Connection to reach STATE_RINGING.
        val before = ann.seq
        ann.call()
        val nc = await { CallController.call?.takeIf { ann.seq != before && it.callId == ann.seq } }
        return nc to await { Telecom.conn?.takeIf { it.state == Connection.STATE_RINGING } }
    }

    /**
     * Makes a CallPeer for the login in the topic, records it for stop, and returns only once it
     * is subscribed.
     */
    private fun peer(login: String, topic: String): CallPeer {
        val p = CallPeer(login, topic).also { peers.add(it) }
        await { p.subbed }
        return p
    }

    /**
     * Finds the views whose content description matches; single() fails the test when there is
     * none or more than one.
     */
    private fun button(a: Activity, what: String): ImageButton =
        ArrayList<View>().also { a.window.decorView.findViewsWithText(it, what, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) }.single() as ImageButton

    /**
     * Clicks, then runs the main looper's pending tasks so the click's effects can be asserted
     * right away.
     */
    private fun click(a: Activity, what: String) {
        button(a, what).performClick()
        ShadowLooper.idleMainLooper()
    }

    private fun state(): JSONObject = JSONObject(URL("$site/stand/state").readText()).getJSONArray("spaces").getJSONObject(0)

    /**
     * Returns -1 when the uid has no public entry or no azmbusy object; optLong gives 0 when
     * azmbusy has no "u".
     */
    private fun busyUntil(uid: String) = JSONObject(URL("$site/stand/tinode").readText()).getJSONObject("public")
        .optJSONObject(uid)?.optJSONObject("azmbusy")?.optLong("u") ?: -1L

    /**
     * Fails the test unless the stand answers 200.
     */
    private fun post(path: String, body: JSONObject) = (URL(site + path).openConnection() as HttpURLConnection).run {
        requestMethod = "POST"; doOutput = true
        outputStream.use { it.write(body.toString().toByteArray()) }
        assertEquals(200, responseCode)
    }

    /**
     * Polling is left to a new PushTest's await; the tests use it both for values and for
     * conditions.
     */
    private fun <T> await(get: () -> T?): T = PushTest().await(get)
}
