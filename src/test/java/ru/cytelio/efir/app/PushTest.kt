/*
 * Checks that pushes queued on the Stand server arrive through the app's messaging service as the
 * right notifications, and that their actions reach the server again. device() installs a Play
 * services package, adds a team space, gets a push token and waits until the server holds it for
 * both spaces; every test starts from it. push() posts a payload for a host and login, space()
 * reads one space's state back, and await() runs the main looper while polling. Topics carry the
 * run suffix so tests sharing a server do not read one another's notifications.
 */
package ru.cytelio.efir.app

import android.app.Notification
import android.app.NotificationManager
import android.app.RemoteInput
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Bundle
import androidx.core.app.NotificationCompat
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import stand.Stand
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit

/** Pushes from the server stand-in's queue reach the app's own messaging service. */
@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val app = RuntimeEnvironment.getApplication()
    private val nm get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    /** Topics of this run, so runs against one server do not meet. */
    private val run = System.nanoTime().toString(36)

    @Before
    fun start() {
        Stand.ensureRunning()
        // A screen another test left in the foreground would take the pushes: close it.
        if (MainActivity.isForeground()) Robolectric.buildActivity(MainActivity::class.java).setup().pause().stop().destroy()
        app.getSharedPreferences("efir", 0).edit().putString("login", "bob").putString("authToken", "tok-bob-main").commit()
    }

    /**
     * Registers an enabled package under the given name with the shadow package manager. PushToken
     * chooses its provider by which package is present, as the token test shows.
     */
    private fun install(pkg: String) = shadowOf(app.packageManager).installPackage(PackageInfo().apply {
        packageName = pkg; applicationInfo = ApplicationInfo().apply { packageName = pkg; enabled = true }
    })

    /** GMS device of bob (main) and eve (team): the first token registers itself through the service. */
    internal fun device(teamMuted: Boolean = false): String {
        install("com.google.android.gms")
        // The book gets a single team entry for eve. The muted flag is put into the JSON as a
        // literal boolean, so the default gives "mute":false.
        Spaces.replace("""[{"origin":"https://team.site.example","login":"eve","authToken":"tok-eve-team","mute":$teamMuted}]""")
        var token: String? = null
        // The callback may fire later, so the token is read through await until it is non-null.
        PushToken.get(app) { token = it }
        val t = await { token }
        // The token reaches the server asynchronously, so registration is polled rather than
        // checked once.
        await { registered(t) }
        return t
    }

    /** The server holds [t] for bob in main and for eve in team. */
    private fun registered(t: String) =
        space("main").getJSONObject("devices").optString(t) == "bob" && space("team").getJSONObject("devices").optString(t) == "eve"

    @Test
    fun tokensFcmWithGmsHmsWithoutRegisteredPerSpace() {
        assertFalse(device().startsWith(PushToken.HMS_PREFIX))
        // Removing GMS and installing the Huawei package switches PushToken to HMS, whose tokens
        // begin with the "hms:" prefix.
        shadowOf(app.packageManager).deletePackage("com.google.android.gms")
        install("com.huawei.hwid")
        var hms: String? = null
        // As MainActivity.registerFcmToken does.
        PushToken.get(app) { t -> hms = t; FcmTokenSync.syncCurrentAndAll(t!!, "bob", "tok-bob-main") }
        val t = await { hms }
        assertTrue(t, t.startsWith("hms:"))
        await { registered(t) }
    }

    @Test
    fun messagesGiveTheirNotificationsAndClear() {
        device(teamMuted = true)
        // A title/body/topic payload is the plain form. It lands under notifIdFor(topic, "main")
        // on CHANNEL_MSG with the body as text.
        push("site.example", "bob", JSONObject().put("title", "Боб").put("body", "привет").put("topic", "grpP$run"))
        val plain = await { nm.getNotification(PushDispatcher.notifIdFor("grpP$run", "main")) }
        assertEquals(PushDispatcher.CHANNEL_MSG, plain.channelId)
        assertEquals("привет", plain.extras.getString(Notification.EXTRA_TEXT))

        // Two sender/text/seq pushes on one topic merge into a single MessagingStyle notification,
        // so the wait is for both messages in it.
        for ((seq, text) in listOf(5 to "раз", 6 to "два"))
            push("site.example", "bob", rich("grpR$run", seq, text).put("gname", "Команда"))
        val richId = PushDispatcher.notifIdFor("grpR$run", "main")
        val rich = await { nm.getNotification(richId)?.takeIf { style(it).messages.size == 2 } }
        assertEquals("Команда", style(rich).conversationTitle)
        assertEquals(listOf("Прочитано", "Без звука", "Ответить"), rich.actions.map { it.title.toString() })
        // The third action carries the remote input whose result key ReplyReceiver reads.
        assertEquals(ReplyReceiver.KEY_REPLY, rich.actions[2].remoteInputs[0].resultKey)

        // The team space was set up muted by device(teamMuted = true), so its push lands on the
        // muted-space channel.
        push("team.site.example", "eve", JSONObject().put("title", "Ева").put("body", "тихо").put("topic", "grpM$run"))
        assertEquals("azm_space_muted", await { nm.getNotification(PushDispatcher.notifIdFor("grpM$run", "team")) }.channelId)
        // An "update" push is shown under the fixed id 775191 with its body as text.
        push("site.example", "bob", JSONObject().put("type", "update").put("body", "Эфир 2.28"))
        assertEquals("Эфир 2.28", await { nm.getNotification(775191) }.extras.getString(Notification.EXTRA_TEXT))

        // The page clears a topic everywhere, or in one space.
        val main = Robolectric.buildActivity(MainActivity::class.java).create()
        // clearNotifications removes the rich topic in every space, while clearNotificationsIn
        // removes the muted topic only in team. Afterwards spacesOf lists no space for the rich
        // topic.
        WebBridge(main.get()).run { clearNotifications("grpR$run"); clearNotificationsIn("grpM$run", "team") }
        main.destroy()
        assertNull(nm.getNotification(richId))
        assertNull(nm.getNotification(PushDispatcher.notifIdFor("grpM$run", "team")))
        assertEquals(listOf<String>(), MessageNotifier.spacesOf("grpR$run"))
    }

    @Test
    fun readMuteAndReplyReachTheServer() {
        device()
        // Actions go to the push's space with that space's login (eve in team).
        val topic = "grpA$run"
        val id = PushDispatcher.notifIdFor(topic, "team")
        // Posts a rich push with the given seq and waits until its text is the last message. This
        // way each step acts on its own push, not on an earlier one in the same notification.
        fun shown(seq: Int): Notification {
            push("team.site.example", "eve", rich(topic, seq, "m$seq"))
            return await { nm.getNotification(id)?.takeIf { style(it).messages.last().text == "m$seq" } }
        }
        // The first action reports the read seq 7 to the team space under eve and removes the
        // notification.
        shown(7).actions[0].actionIntent.send()
        await { space("team").getJSONObject("read").optJSONObject("eve")?.optInt(topic) == 7 }
        assertNull(nm.getNotification(id))
        // The second action adds the topic to eve's muted list in team.
        shown(8).actions[1].actionIntent.send()
        await { space("team").getJSONObject("muted").optJSONArray("eve")?.toString()?.contains(topic) }
        // The reply posts its text into the team topic. The notification stays, with a sub text
        // confirming the send.
        reply(shown(9), "ответ")
        await { space("team").getJSONObject("topics").optJSONArray(topic)?.optJSONObject(0)?.optString("content") == "ответ" }
        await { nm.getNotification(id)?.extras?.getString(Notification.EXTRA_SUB_TEXT) == "Ответ отправлен" }

        // A stale login: the reply to a plain message comes back with the AUTH line.
        app.getSharedPreferences("efir", 0).edit().putString("authToken", "tok-stale").commit()
        push("site.example", "bob", JSONObject().put("title", "Боб").put("body", "ещё").put("topic", "grpB$run"))
        val idB = PushDispatcher.notifIdFor("grpB$run", "main")
        reply(await { nm.getNotification(idB) }, "поздно")
        await { nm.getNotification(idB)?.extras?.getString(Notification.EXTRA_TEXT) == "Вы: ⚠ Не отправлено — вход устарел, откройте Эфир: поздно" }
    }

    @Test
    fun callPushesRingCancelAndOfferTheSecondLine() {
        // Calls in 1:1 topics go to the page here.
        app.getSharedPreferences("efir", 0).edit().putBoolean("native_calls", false).commit()
        device()
        push("site.example", "bob", JSONObject().put("type", "call").put("topic", "usrAnn$run").put("callId", "c1").put("caller", "Анна"))
        val ring = await { shadowOf(app).nextStartedService }
        // Building the service from the started intent yields a foreground notification titled
        // with the caller on CHANNEL_RING.
        val svc = Robolectric.buildService(CallForegroundService::class.java, ring).create().startCommand(0, 1)
        val n = shadowOf(svc.get()).lastForegroundNotification
        assertEquals("Анна", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(CallForegroundService.CHANNEL_RING, n.channelId)
        push("site.example", "bob", JSONObject().put("type", "call_cancel").put("topic", "usrAnn$run"))
        val stop = await { shadowOf(app).nextStartedService }
        // call_cancel sends ACTION_STOP; handing it to the same service with start id 2 makes the
        // service stop itself.
        assertEquals(CallForegroundService.ACTION_STOP, stop.action)
        svc.withIntent(stop).startCommand(0, 2)
        assertTrue(shadowOf(svc.get()).isStoppedBySelf)

        // During a web call a new call is offered as the second line.
        MainActivity.setWebCallActive(true)
        try {
            fun line2(cid: String): Notification {
                push("site.example", "bob", JSONObject().put("type", "call").put("topic", "usrEve$run").put("callId", cid).put("caller", "Ева"))
                // Id 11537 is reused for each second-line call. The wait therefore matches the
                // call_id saved in the first action's intent to tell c2's notification from c3's.
                return await { nm.getNotification(11537)?.takeIf { shadowOf(it.actions[0].actionIntent).savedIntent.getStringExtra("call_id") == cid } }
            }
            // The first action declines: the server records a decline with topic, callId and
            // declining login, and the notification goes away.
            line2("c2").actions[0].actionIntent.send()
            await { space("main").getJSONArray("declines").let { d -> (0 until d.length()).map { d.getJSONObject(it) } }
                .any { it.getString("topic") == "usrEve$run" && it.getString("callId") == "c2" && it.getString("by") == "bob" } }
            assertNull(nm.getNotification(11537))
            // The second action's saved intent opens SecondLineActivity. Idling 2 s lets it start
            // MainActivity with call_id c3 and accepted true, then finish itself.
            val swap = Robolectric.buildActivity(SecondLineActivity::class.java, shadowOf(line2("c3").actions[1].actionIntent).savedIntent).create()
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
            val open = shadowOf(swap.get()).nextStartedActivity
            assertEquals(MainActivity::class.java.name, open.component?.className)
            assertEquals("c3", open.getStringExtra("call_id"))
            assertTrue(open.getBooleanExtra("accepted", false))
            assertTrue(swap.get().isFinishing)
        } finally {
            MainActivity.setWebCallActive(false)
        }

        // The callee declined: the page hears of it.
        val main = Robolectric.buildActivity(MainActivity::class.java).create()
        push("site.example", "bob", JSONObject().put("type", "call_declined").put("topic", "usrAnn$run"))
        // With MainActivity alive, call_declined reaches the page as a JavaScript call with the
        // topic and the space name.
        await { shadowOf(main.get().web).lastEvaluatedJavascript?.contains("__efirCallDeclined(\"usrAnn$run\",\"main\")") }
        main.destroy()
    }

    /**
     * seq is sent as a string, as the JSON payload carries it.
     */
    private fun rich(topic: String, seq: Int, text: String) =
        JSONObject().put("sender", "Анна").put("text", text).put("topic", topic).put("seq", seq.toString())

    /**
     * The !! makes the test fail at once if the notification has no MessagingStyle.
     */
    private fun style(n: Notification) = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(n)!!

    /** Types [text] into the notification's reply action and sends it. */
    private fun reply(n: Notification, text: String) {
        // Takes the first action that has remote inputs. addResultsToIntent puts the text under
        // KEY_REPLY into a fill-in intent, which is merged into the PendingIntent when it is sent.
        val action = n.actions.first { it.remoteInputs != null }
        val fill = Intent()
        RemoteInput.addResultsToIntent(action.remoteInputs, fill, Bundle().apply { putCharSequence(ReplyReceiver.KEY_REPLY, text) })
        action.actionIntent.send(app, 0, fill)
    }

    internal fun space(name: String): JSONObject {
        // Always reads the full state from the main host and picks the entry by space name; first
        // throws if the space is absent.
        val a = JSONObject(URL("https://site.example/stand/state").readText()).getJSONArray("spaces")
        return (0 until a.length()).map { a.getJSONObject(it) }.first { it.getString("space") == name }
    }

    internal fun push(host: String, login: String, data: JSONObject) {
        // The host chosen decides which space the push belongs to, and the body wraps the payload
        // with the login under "data".
        val c = URL("https://$host/stand/push").openConnection() as HttpURLConnection
        c.requestMethod = "POST"; c.doOutput = true
        c.outputStream.use { it.write(JSONObject().put("login", login).put("data", data).toString().toByteArray()) }
        assertEquals(200, c.responseCode)
    }

    /** Runs the main looper until [get] gives a value (not null or false). */
    internal fun <T> await(get: () -> T?): T {
        // Shared with ScreenShareTest. The deadline is 15 s, and false counts as not reached.
        // idleMainLooper runs only tasks already due, without moving the looper clock as PttTest's
        // await does.
        val until = System.currentTimeMillis() + 15_000
        while (true) {
            ShadowLooper.idleMainLooper()
            val v = get()
            if (v != null && v != false) return v
            assertTrue("not reached", System.currentTimeMillis() < until)
            Thread.sleep(50)
        }
    }
}
