/*
 * Exercises TinodeLink against the Stand server's Tinode endpoints for the main and team origins.
 * link() takes the shared link for a space entry and records it, so teardown closes it. Teardown
 * also lets WebSocket through in team again, since one test refuses it. Server behaviour is
 * switched by POSTs under /stand/tinode (refuse WebSocket, drop a login) and read back by GET.
 * await moves the main looper 50 ms of simulated time per round, so reconnect and retry delays
 * elapse.
 */
package ru.cytelio.efir.app

import android.os.Looper
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stand.Stand
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration

/** TinodeLink against the server stand-in: WS and long poll, messages, reconnect, busy, TURN. */
@RunWith(RobolectricTestRunner::class)
class TinodeTest {
    private val app = RuntimeEnvironment.getApplication()
    private val links = ArrayList<TinodeLink>()
    private val main = "https://site.example"
    private val team = "https://team.site.example"

    @Before
    fun start() {
        Stand.ensureRunning()
        // A link of the space another test left open (logged in as someone else) goes first.
        listOf(main, team).forEach { TinodeLink.forSpace(app, Spaces.Entry("", it, "", "")).close() }
    }

    @After
    fun stop() {
        links.forEach { it.close() }
        post(team, "/stand/tinode/ws", """{"refuse":false}""")
    }

    private fun link(space: String, origin: String, login: String): TinodeLink =
        TinodeLink.forSpace(app, Spaces.Entry(space, origin, login, "tok-$login-$space")).also { links.add(it) }

    @Test
    fun wsAndLongPollLinksExchangeMessages() {
        val ann = link("team", team, "ann")
        await { ann.state == TinodeLink.State.READY }
        // An empty lpUrl means the link is on WebSocket, not long poll.
        assertEquals("", ann.lpUrl)
        // With WebSocket refused, the second party comes up over long poll.
        post(team, "/stand/tinode/ws", """{"refuse":true}""")
        // This link is built directly with its own preference suffix "_e" rather than through
        // forSpace. TinodeLinkTask is then run on the test thread to connect it.
        val eve = TinodeLink(team, "tok-eve-team", listOf("$team/messenger-api"), app.getSharedPreferences("efir", 0), "_e")
            .also { links.add(it) }
        TinodeLinkTask(eve, 1).run()
        await { eve.state == TinodeLink.State.READY }
        // The "sid" query parameter marks a long-poll session.
        assertTrue(eve.lpUrl.contains("&sid="))

        val annGot = ArrayList<JSONObject>(); val eveGot = ArrayList<JSONObject>(); var subs = 0
        // Both handlers count "sub" acks and collect "data" frames. Publishing waits for both
        // subscriptions so neither side misses a frame.
        ann.subscribe("usrEve") { what, f -> if (what == "data") annGot.add(f) else if (what == "sub") subs++ }
        eve.subscribe("usrAnnT") { what, f -> if (what == "data") eveGot.add(f) else if (what == "sub") subs++ }
        await { subs == 2 }
        var callId: Int? = null
        // The PublishCall callback receives the seq of the published message, kept as callId. The
        // peer's frame must carry that seq, the webrtc head, and usrAnnT as topic and sender as
        // seen from the other side.
        ann.publish("usrEve", "call", JSONObject().put("webrtc", "started"), PublishCall("usrEve", "started") { seq, _ -> callId = seq })
        await { eveGot.isNotEmpty() && callId != null }
        val m = eveGot[0]
        assertEquals(listOf("usrAnnT", "usrAnnT", callId, "started"), listOf(m.getString("topic"), m.getString("from"), m.getInt("seq"), m.getJSONObject("head").getString("webrtc")))
        eve.publish("usrAnnT", "answer", null) { _, _ -> }
        await { annGot.any { it.optString("content") == "answer" && it.getString("from") == "usrEve" } }
    }

    @Test
    fun droppedLinkReconnectsDropsStaleAnswersAndPublishesBusy() {
        val ann = link("main", main, "ann")
        val events = ArrayList<String>()
        ann.subscribe("grpTinodeTest") { what, _ -> events.add(what) }
        await { ann.state == TinodeLink.State.READY && "sub" in events }
        // The generation before the drop; after the reconnect it must be larger.
        val g = ann.gen
        post(main, "/stand/tinode/drop", """{"login":"ann"}""")
        await { "down" in events }
        // Asked while the link is down: goes out once it is logged in again.
        ann.setBusy(12345L)
        await { ann.state == TinodeLink.State.READY && events.count { it == "sub" } == 2 }
        assertTrue(ann.gen > g)
        // A late failure of the lost generation does not touch the new one.
        TinodeSendCallback.forwardFailure(ann, g, IOException("late"))
        assertEquals(TinodeLink.State.READY, ann.state)
        await { get(main, "/stand/tinode").getJSONObject("public").optJSONObject("usrAnn")?.optJSONObject("azmbusy")?.optLong("u") == 12345L }
    }

    @Test
    fun turnListIsCachedAndRefetchedWithFreshTokenAfter401() {
        val p = app.getSharedPreferences("efir", 0)
        p.edit().putString("origin", team).putString("authToken", "tok-eve-team").commit()
        // The link starts with the token "stale" while preferences hold the valid one. After the
        // fetch the link's token must equal the stored one.
        val link = TinodeLink(team, "stale", listOf("$team/messenger-api"), p, "_t")
        // turns reads how many TURN lists the server has issued for eve. It is compared against
        // the baseline n, since earlier runs may have raised it.
        fun turns() = get(team, "/stand/tinode").getJSONObject("turn").optInt("eve")
        val n = turns()
        var got: JSONArray? = null
        link.turnServers { got = it }
        await { got != null }
        assertEquals("tok-eve-team", link.token)
        val ice = got!!.getJSONObject(0)
        assertTrue(ice.getJSONArray("urls").getString(0).startsWith("turn:") && ice.getString("username").endsWith(":usrEve"))
        assertEquals(n + 1, turns())
        // Within its ttl the list comes from the cache; once it expires it is fetched again.
        got = null
        link.turnServers { got = it }
        // Within the ttl the callback runs before turnServers returns, and no new list is issued.
        assertNotNull(got)
        assertEquals(n + 1, turns())
        // Setting the stored expiry under the link's suffix "_t" to 1 makes the cached list count
        // as expired, so the next call fetches again.
        p.edit().putLong("turnExpiry_t", 1L).commit()
        got = null
        link.turnServers { got = it }
        await { got != null }
        assertEquals(n + 2, turns())
    }

    private fun get(origin: String, path: String) = JSONObject(URL(origin + path).readText())

    /**
     * Sets a 10 s read timeout, asserts status 200 and disconnects.
     */
    private fun post(origin: String, path: String, body: String) {
        (URL(origin + path).openConnection() as HttpURLConnection).run {
            requestMethod = "POST"; doOutput = true; readTimeout = 10_000
            outputStream.use { it.write(body.toByteArray()) }
            assertEquals(200, responseCode)
            disconnect()
        }
    }

    /**
     * The deadline is 15 s of wall time with 50 ms sleeps between checks.
     */
    private fun await(ok: () -> Boolean) {
        val until = System.currentTimeMillis() + 15_000
        while (true) {
            // Main-thread time moves with the wait, so delayed retries come due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (ok()) return
            assertTrue("not reached in time", System.currentTimeMillis() < until)
            Thread.sleep(50)
        }
    }
}
