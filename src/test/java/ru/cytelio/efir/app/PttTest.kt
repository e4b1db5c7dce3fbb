/*
 * Drives background push-to-talk end to end under Robolectric against the Stand server. The page's
 * channel event starts PttService, server state is polled over HTTP, and hardware-key broadcasts
 * move the floor. Each test first writes a login and token into the "efir" preferences, and
 * teardown stops PttBg and closes the current space's Tinode link. The notification text is the
 * observable state: shown waits for a given text under NOTIF_ID. await advances main-looper time
 * on every round, so delayed work inside the service comes due while the test waits.
 */
package ru.cytelio.efir.app

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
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
import org.robolectric.Shadows.shadowOf
import stand.Stand
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration

/** Background push-to-talk: the page's event, the floor by hardware key, pushes, link loss, calls, logout. */
@RunWith(RobolectricTestRunner::class)
class PttTest {
    private val app = RuntimeEnvironment.getApplication()
    private val nm get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    /**
     * The topic name is built from nanoTime in base 36, so runs sharing one server do not see each
     * other's listeners or floors.
     */
    private val topic = "grpPtt" + System.nanoTime().toString(36)
    private val chan = PttBgLogic.Chan("https://site.example", "main", topic, "Склад")

    @Before
    fun start() {
        Stand.ensureRunning()
        // commit writes synchronously, so the login and token are stored before any code under
        // test reads them.
        app.getSharedPreferences("efir", 0).edit().putString("login", "bob").putString("authToken", "tok-bob-main").commit()
    }

    @After
    fun stop() {
        PttBg.stop()
        // Closing the link of Spaces.current() means the next test opens a fresh one rather than
        // reusing this test's connection.
        TinodeLink.forSpace(app, Spaces.current()).close()
    }

    @Test
    fun pageEventStartsItPushWakesItAndKeysTakeTheFloor() {
        // bob's device takes pushes.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.google.android.gms"; applicationInfo = ApplicationInfo().apply { packageName = "com.google.android.gms"; enabled = true }
        })
        // The package installed above carries the Play services name, so PushToken takes its GMS
        // path. The resulting token is then synced for the main space with the app's login and
        // token.
        PushToken.get(app) { t -> FcmTokenSync.syncCurrentAndAll(t!!, "bob", "tok-bob-main") }
        // This checks only that the first space's serialized devices map contains the quoted
        // login, not which token maps to it.
        await { state("/stand/state").getJSONArray("spaces").getJSONObject(0).getJSONObject("devices").toString().contains("\"bob\"") }

        val main = Robolectric.buildActivity(MainActivity::class.java).create()
        // The channel JSON goes with the action "on" and a "list" holding that same channel, so
        // there is exactly one channel on offer. The started intent's ACT_WEB action marks a start
        // made on behalf of the page.
        WebBridge(main.get()).pttEvent("on", chan.toJson().put("list", JSONArray().put(chan.toJson())).toString())
        val web = service(shadowOf(app).nextStartedService)
        assertEquals(PttService.ACT_WEB, web.intent.action)
        val n = shown("На связи — слушаю канал")
        assertEquals(listOf("azm_ptt", "📻 Рация: Склад"), listOf(n.channelId, n.extras.getString(Notification.EXTRA_TITLE)))
        assertEquals(listOf("Стоп", "Следующий канал"), n.actions.map { it.title.toString() })
        // Passes once the server lists exactly the app's login as listener on the topic, meaning
        // the service has subscribed.
        await { state("/stand/ptt").getJSONObject("listeners").optJSONArray(topic)?.toString() == "[\"bob\"]" }
        // While the page holds the channel the key goes to the page.
        app.sendBroadcast(Intent("com.zebra.intent.action.PTT_DOWN"))
        // While the page holds the channel, the key press is handed to the page's WebView as
        // JavaScript instead of being handled natively.
        await { shadowOf(main.get().web).lastEvaluatedJavascript?.contains("__efirPttKey(true)") }
        // ACTION_STOP goes through the same service controller, with start id 2, to end the
        // page-held session before the activity is destroyed.
        web.withIntent(Intent(app, PttService::class.java).setAction(PttService.ACTION_STOP)).startCommand(0, 2)
        main.destroy()

        // Anna takes the floor: bob's saved channel wakes in the background and hears she talks.
        assertEquals(200, floor("take", "tok-ann-main"))
        // Only a start of PttService is accepted here. Its null action tells this background
        // start, woken from the saved channel by the other user's floor, apart from the page's
        // ACT_WEB start.
        val bg = service(await { shadowOf(app).nextStartedService?.takeIf { it.component?.className == PttService::class.java.name } })
        assertNull(bg.intent.action)
        shown("На связи — слушаю канал")
        // The press on the page was a moment ago: past the repeat guard.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350))
        // Pressing while another user holds the floor only changes the text; the app does not get
        // the floor.
        key(true)
        shown("Эфир занят: говорит Анна")
        key(false)
        assertEquals(200, floor("release", "tok-ann-main"))
        // The same 350 ms pause comes before the next press, after the other user's release.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350))
        key(true)
        shown("Говорю… нажмите «Стоп», чтобы отпустить")
        // With the floor free, the press takes it: the server's floors map names the app's login
        // for this topic.
        assertEquals("bob", state("/stand/ptt").getJSONObject("floors").optString(topic))
        key(false)
        // Releasing the key frees the floor on the server, so the topic key leaves the floors map.
        await { !state("/stand/ptt").getJSONObject("floors").has(topic) }
        shown("На связи — слушаю канал")
    }

    @Test
    fun lostLinkRetriesCallPausesLogoutForgets() {
        // The channel saved under "ptt_bg_chan" is what a service started with a plain intent (no
        // action) picks up and listens to.
        app.getSharedPreferences("efir", 0).edit().putString("ptt_bg_chan", chan.toJson().toString()).commit()
        service(Intent(app, PttService::class.java))
        shown("На связи — слушаю канал")
        // The drop endpoint cuts this login's Tinode link. The notification must show the retry
        // text and then the listening text again once the link is back, in that order.
        assertEquals(200, post("/stand/tinode/drop", JSONObject().put("login", "bob")).first)
        shown("Нет связи с каналом — пробую снова")
        shown("На связи — слушаю канал")

        // A call id no call in the topic had: the relay holds no events of other tests' calls for it.
        assertEquals(CallController.Push.RING, CallController.onIncomingPush(app, "usrAnn", "99999", "Анна", true))
        shown("Пауза — идёт звонок")
        key(true)
        // A key press during the call keeps background PTT active but does not start talking.
        assertTrue(PttBg.bgActive && !PttBg.talking)
        CallController.hangup()
        shown("На связи — слушаю канал")

        val main = Robolectric.buildActivity(MainActivity::class.java).create()
        // unregister on the page sends ACTION_STOP to the service and clears the saved channel, so
        // saved returns null afterwards.
        WebBridge(main.get()).unregister()
        await { shadowOf(app).nextStartedService?.action == PttService.ACTION_STOP }
        assertNull(PttBg.saved(app))
        main.destroy()
    }

    /**
     * Builds PttService with the given intent, then runs create and onStartCommand with start id
     * 1, returning the controller for later commands.
     */
    private fun service(i: Intent) = Robolectric.buildService(PttService::class.java, i).create().startCommand(0, 1)

    /**
     * Broadcasts the PTT down or up action, then drains the main looper so the receiver has run
     * before the caller checks anything.
     */
    private fun key(down: Boolean) {
        app.sendBroadcast(Intent(if (down) "com.zebra.intent.action.PTT_DOWN" else "com.zebra.intent.action.PTT_UP"))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The PTT notification once it shows [text]. */
    private fun shown(text: String): Notification =
        await { nm.getNotification(PttService.NOTIF_ID)?.takeIf { it.extras.getString(Notification.EXTRA_TEXT) == text } }

    /**
     * POSTs take or release for this test's topic with the given token and returns only the HTTP
     * status.
     */
    private fun floor(op: String, token: String) =
        post("/messenger-api/ptt/$op", JSONObject().put("topic", topic).put("authToken", token)).first

    private fun state(path: String) = JSONObject(URL("https://site.example$path").readText())

    /**
     * Returns the status with the body. For codes of 400 and up the body comes from errorStream,
     * and a null stream gives an empty string.
     */
    private fun post(path: String, body: JSONObject): Pair<Int, String> =
        (URL("https://site.example$path").openConnection() as HttpURLConnection).run {
            requestMethod = "POST"; doOutput = true
            outputStream.use { it.write(body.toString().toByteArray()) }
            responseCode to ((if (responseCode < 400) inputStream else errorStream)?.use { it.readBytes().decodeToString() } ?: "")
        }

    /** Runs the main looper, its clock moving with the wait, until [get] gives a value (not null or false). */
    private fun <T> await(get: () -> T?): T {
        // The deadline is 15 s of wall time. Each round advances the looper 50 ms of simulated
        // time, then sleeps 50 ms of real time. A Boolean false counts as not yet reached, and the
        // assertion fails with "not reached" once the deadline passes.
        val until = System.currentTimeMillis() + 15_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            val v = get()
            if (v != null && v != false) return v
            assertTrue("not reached", System.currentTimeMillis() < until)
            Thread.sleep(50)
        }
    }
}
