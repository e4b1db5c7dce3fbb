/*
 * Sends the app's own network calls (token sync, a NatLog event, NativeApi push actions) to the
 * Stand server and checks how the main space's state changes. The requests are all fired first. A
 * single await then polls the state until both the device and the event have arrived.
 */
package ru.cytelio.efir.app

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import stand.Stand
import java.net.URL

/** The app's own requests reach the server stand-in by name and change its state. */
@RunWith(RobolectricTestRunner::class)
class ServerTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun start() {
        Stand.ensureRunning()
        app.getSharedPreferences("efir", 0).edit().putString("login", "ann").putString("authToken", "tok-ann-main").commit()
    }

    @Test
    fun appRequestsChangeTheServerState() {
        // Registers the device token "dev-1" for ann, which later must show up in the devices map.
        FcmTokenSync.send("dev-1", "ann", "tok-ann-main")
        NatLog.now("nat_test_event", "hello")
        // A read op with seq 3 must leave read.ann.grpX at 3.
        val act = NativeApi.postJson(app, "/push/act", """{"authToken":"tok-ann-main","topic":"grpX","op":"read","seq":3}""")
        assertEquals(200, act.code)
        // A wrong token is refused, and the caller sees it as an HTTP error.
        val bad = NativeApi.postJson(app, "/push/reply", """{"authToken":"nope","topic":"grpX","text":"hi"}""")
        assertEquals(401, bad.code)
        // fields() exposes the failure as the state "http_401".
        assertEquals("http_401", bad.fields()["state"])

        val main = await { s -> s.getJSONObject("devices").optString("dev-1") == "ann" && events(s).contains("nat_test_event") }
        assertEquals(3, main.getJSONObject("read").getJSONObject("ann").getInt("grpX"))
        // Neither the read nor the refused reply left a message in grpX.
        assertFalse(main.getJSONObject("topics").has("grpX"))
    }

    private fun events(s: JSONObject): String = s.getJSONArray("events").toString()

    /** Waits until the main space's state satisfies [ok], running the main looper meanwhile. */
    private fun await(ok: (JSONObject) -> Boolean): JSONObject {
        // The deadline is 10 s with 100 ms sleeps, and the failure message carries the last state
        // seen. first throws if the state has no main space.
        val until = System.currentTimeMillis() + 10_000
        while (true) {
            ShadowLooper.idleMainLooper()
            val s = JSONObject(URL("https://site.example/stand/state").readText()).getJSONArray("spaces")
                .let { a -> (0 until a.length()).map { a.getJSONObject(it) }.first { it.getString("space") == "main" } }
            if (ok(s)) return s
            assertTrue("server state not reached: $s", System.currentTimeMillis() < until)
            Thread.sleep(100)
        }
    }
}
