package ru.cytelio.efir.app

import android.media.MediaCrypto
import android.media.MediaFormat
import android.view.Surface
import android.view.View
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaCodec
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer

/** Recording of a native call: the app (bob) calls Ann with the `callrec` flag on. */
@RunWith(RobolectricTestRunner::class)
class CallRecordingTest {
    private val app = RuntimeEnvironment.getApplication()
    private val site = "https://site.example"
    private var ann: CallPeer? = null
    private val encs = ArrayList<Enc>()

    /** The test's AAC encoder: one frame (a silent AAC-LC block) per 1024 samples in, the rest at the
     *  end; each one configured registers the next, so each track has its own. */
    class Enc(private val all: MutableList<Enc>) : ShadowMediaCodec.CodecConfig.Codec {
        private var n = 0
        var loud = false
        /** Set, each input throws; counts the inputs that came after. */
        @Volatile var broken = false
        @Volatile var fedBroken = 0

        fun register() = ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, ShadowMediaCodec.CodecConfig(2048, 64, Enc(all)))

        override fun onConfigured(format: MediaFormat?, surface: Surface?, crypto: MediaCrypto?, flags: Int) {
            all.add(this)
            register()
        }

        override fun process(input: ByteBuffer, output: ByteBuffer) {
            if (broken) { fedBroken++; throw IllegalStateException("broken") }
            val got = input.remaining() / 2
            repeat(got) { if (input.short.toInt() != 0) loud = true }
            n += got
            if (n >= 1024 || got == 0 && n > 0) { n = maxOf(0, n - 1024); output.put(byteArrayOf(0, 0xC8.toByte(), 0, 7)) }
        }
    }

    @Before
    fun start() {
        // The app as bob with native calls, as the calls' tests have it.
        CallsTest().start()
        Telecom.debugForce(app, "off")
        Enc(encs).register()
        // The microphone hears a steady tone.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(b: ByteArray, off: Int, size: Int, blocking: Boolean): Int {
                for (i in off + 1 until off + size step 2) b[i] = 8
                return size
            }
        })
    }

    @After
    fun stop() {
        CallController.hangup()
        ann?.close()
        flag(false)
    }

    @Test
    fun aRecordedCallUploadsBothTracksAndThePeersRecordingShows() {
        val ann = CallPeer("ann", "usrBob")
        this.ann = ann
        await { ann.subbed }
        val page = WebBridge(Robolectric.buildActivity(MainActivity::class.java).create().get())
        fun call(rec: Boolean): NativeCall {
            flag(rec)
            // The flags' cache (5 minutes) may hold bob's from before: the call reads it afresh.
            (CallRecorder::class.java.getDeclaredField("flags").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
            page.startCall("usrAnn", true, "Анна")
            val nc = CallController.call!!
            await { ann.seq != 0 && ann.seq == nc.callId }
            ann.note("accept")
            await { nc.phase == NativeCall.Phase.CONNECTED }
            return nc
        }
        val nc = call(true)
        await { nc.recorder?.state == CallRecorder.St.REC }
        fun annHeard(on: Boolean) = await { ann.payloads.any { CallRecLogic.parseRec(it.optString("text"), ann.seq) == on } }
        annHeard(true)

        // Ann's rec messages show on the call screen; so does the card of her recording in the topic.
        val screen = Robolectric.buildActivity(CallActivity::class.java).setup().get()
        // (A view that is gone is not found.)
        fun shown() = ArrayList<View>().also { screen.window.decorView.findViewsWithText(it, "Запись", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) }.isNotEmpty()
        assertTrue(!shown())
        ann.note("ctl", JSONObject().put("text", CallRecLogic.recMsg(true, ann.seq)))
        await { shown() }
        ann.note("ctl", JSONObject().put("text", CallRecLogic.recMsg(false, ann.seq)))
        await { !shown() }
        ann.link.publish("usrBob", "Запись разговора", JSONObject().put("card", "callrec").put("kind", "call")) { _, _ -> }
        await { shown() }

        Thread.sleep(1500)
        val sid = nc.recorder!!.sid
        CallController.hangup()
        annHeard(false)
        // Both tracks are on the server as whole ADTS frames that play as long as the app recorded.
        val s = await { sessions().let { a -> (0 until a.length()).map { a.getJSONObject(it) } }.singleOrNull { it.getString("sid") == sid && !it.getBoolean("open") } }
        val tracks = s.getJSONArray("tracks")
        assertEquals("usrAnn" to "call", s.getString("topic") to s.getString("kind"))
        assertEquals(listOf(0 to "usrBob", 1 to "usrAnn"), (0 until tracks.length()).map { tracks.getJSONObject(it).let { t -> t.getInt("tno") to t.getString("wire") } })
        val ms = (0 until 2).map { tracks.getJSONObject(it) }.onEach { t ->
            assertTrue(t.toString(), t.getLong("dur_ms") > 1000 && t.getLong("ms") - t.getLong("dur_ms") in 0..64)
        }.map { it.getLong("ms") }
        // Both run the whole call: a silent stretch is filled in.
        assertTrue(ms.toString(), Math.abs(ms[0] - ms[1]) <= 200)
        // Each track had sound in it: the microphone's, and Ann's.
        assertEquals(listOf(true, true), encs.map { it.loud })

        // With the flag off a call is not recorded.
        assertNull(call(false).recorder)

        // The microphone's encoder breaks: that track is fed no more, and the recording still stops.
        CallController.hangup()
        await { CallController.call == null }
        val n = encs.size
        val third = call(true)
        await { third.recorder?.state == CallRecorder.St.REC && encs.size == n + 2 }
        encs[n].broken = true
        Thread.sleep(1500)
        CallController.hangup()
        await { third.recorder!!.state == CallRecorder.St.IDLE }
        assertEquals(1, encs[n].fedBroken)
    }

    private fun flag(on: Boolean) = post("/stand/flags", JSONObject().put("login", "bob").put("flags", JSONObject().put("callrec", on)))

    private fun sessions(): JSONArray = JSONObject(URL("$site/stand/callrec").readText()).getJSONArray("sessions")

    private fun post(path: String, body: JSONObject) = (URL(site + path).openConnection() as HttpURLConnection).run {
        requestMethod = "POST"; doOutput = true
        outputStream.use { it.write(body.toString().toByteArray()) }
        assertEquals(200, responseCode)
    }

    private fun <T> await(get: () -> T?): T = PushTest().await(get)
}
