/*
 * Runs a native one-to-one audio call between the app and a CallPeer driven from the test over the
 * Stand server. It then checks screen sharing in both directions. The peer's screen track must
 * appear in a ZoomFrame inside CallActivity under a caption and go away again. The app's own share
 * must add a video line and a screen message the peer receives. CallPeer.appAs sets the app side
 * to bob. Teardown hangs up and closes every peer, so the next test starts with no call.
 */
package ru.cytelio.efir.app

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.webrtc.PeerConnection
import stand.Stand

/** Screen share in a native 1:1 audio call between the app (bob, whose flag is on) and Ann driven here. */
@RunWith(RobolectricTestRunner::class)
class ScreenShareTest {
    private val app = RuntimeEnvironment.getApplication()
    private val peers = ArrayList<CallPeer>()

    @Before
    fun start() {
        Stand.ensureRunning()
        CallPeer.appAs("bob")
    }

    @After
    fun stop() {
        CallController.hangup()
        peers.forEach { it.close() }
    }

    @Test
    fun peersScreenShowsZoomableUnderCaptionAndBackAndOursReachesThePeer() {
        val ann = CallPeer("ann", "usrBob").also { peers.add(it) }
        await { ann.subbed }
        WebBridge(Robolectric.buildActivity(MainActivity::class.java).create().get()).startCall("usrAnn", true, "Анна")
        val nc = CallController.call!!
        // The call counts as reached when the peer has got the call message and its seq equals the
        // controller's callId.
        await { ann.seq != 0 && ann.seq == nc.callId }
        ann.note("accept")
        // Waits until both the controller's phase and the peer's connection are connected.
        await { nc.phase == NativeCall.Phase.CONNECTED && ann.pc.connectionState() == PeerConnection.PeerConnectionState.CONNECTED }
        // An audio call offers no video until there is a video line.
        assertFalse("m=video" in ann.pc.getRemoteDescription()!!.description)
        val screen = Robolectric.buildActivity(CallActivity::class.java).setup().get()
        // The share button is found by its content description anywhere in the activity's view
        // tree.
        val share = views(screen).single { it.contentDescription == "Экран" }
        await { share.visibility == View.VISIBLE }

        // Ann's screen: her track arrives and shows zoomable, under the caption; her stop takes it away.
        ann.screen(true)
        val zoom = await { views(screen).filterIsInstance<ZoomFrame>().singleOrNull() }
        assertEquals("scr", nc.remoteVideo!!.id())
        // The remote track's only sink must be the very texture view inside the zoom frame,
        // compared by identity.
        assertTrue(nc.remoteVideo!!.sinks.single() === zoom.getChildAt(0) as ScreenTextureView)
        assertTrue(views(screen).any { it is TextView && it.text == "Анна показывает экран" })
        ann.screen(false)
        await { views(screen).none { it is ZoomFrame || it is ScreenTextureView } }
        assertTrue(nc.remoteVideo!!.sinks.isEmpty())

        // Ours: permission, the service's projection type, then the track and the message to ann.
        share.performClick()
        // The capture permission request is answered with RESULT_OK.
        shadowOf(screen).receiveResult(shadowOf(screen).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent())
        // generateSequence drains every started service and keeps the last OngoingCallService
        // intent, which is then created and started.
        val svc = generateSequence { shadowOf(app).nextStartedService }.last { it.component?.className == OngoingCallService::class.java.name }
        Robolectric.buildService(OngoingCallService::class.java, svc).create().startCommand(0, 1)
        // After renegotiation the peer's remote description must hold a video section with
        // sendrecv, and the last screen message the peer got must say on.
        await { nc.sharing && annScreen(ann) == true && ann.pc.getRemoteDescription()!!.description.split("m=").any { it.startsWith("video") && "a=sendrecv" in it } }
        share.performClick()
        // The second click stops the share, and the peer's last screen message turns to false.
        await { !nc.sharing && annScreen(ann) == false }
    }

    /** What the last screen message Ann got says. */
    private fun annScreen(ann: CallPeer) = ann.payloads.filterIndexed { i, _ -> ann.events[i] == "ctl" }
        .mapNotNull { ScreenShareLogic.parseScreen(it.getString("text"), ann.seq) }.lastOrNull()

    private fun views(a: Activity): List<View> {
        // Flattens the tree depth-first starting from the decor view, the root included.
        fun all(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())
        return all(a.window.decorView)
    }

    /**
     * Borrows PushTest's await through a throwaway instance, with the same 15 s deadline and loop.
     */
    private fun <T> await(get: () -> T?): T = PushTest().await(get)
}
