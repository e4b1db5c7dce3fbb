package ru.cytelio.efir.app

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.media.AudioAttributes
import android.media.AudioManager
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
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
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.util.concurrent.TimeUnit

/** Urgent pushes through the app's service: the ring, its screen and the answers the server records. */
@RunWith(RobolectricTestRunner::class)
class UrgentTest {
    private val app = RuntimeEnvironment.getApplication()
    private val nm = app.getSystemService(NotificationManager::class.java)
    private val p = PushTest()
    /**
     * A base-36 suffix on every alert id and topic, so each test instance pushes ids of its own.
     */
    private val run = System.nanoTime().toString(36)
    /**
     * The create listener set in start adds the shadow of every MediaPlayer made here, in order.
     */
    private val players = ArrayList<ShadowMediaPlayer>()
    /**
     * Null until the first ring; later rings and stops reuse it, so one service instance gets all
     * the commands.
     */
    private var svc: ServiceController<UrgentService>? = null
    /**
     * The start id, incremented before each startCommand, so the commands get ids 1, 2, 3 and so
     * on.
     */
    private var k = 0

    @Before
    fun start() {
        p.start()
        ShadowMediaPlayer.setCreateListener { _, s -> players.add(s) }
        // Registers the alert sound as 100000 ms of media with no preparation delay, so the player
        // made for it can start.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, UrgentAlert.soundUri(app)), ShadowMediaPlayer.MediaInfo(100_000, 0))
        p.device()
    }

    @Test
    fun ringsOnAlarmStreamTurnsQuietSeenFromTheShadeAndALateRetryIsDropped() {
        // With the ringer silent the service plays the sound itself on the alarm stream; the
        // second test, with the ringer on, expects no player at all.
        app.getSystemService(AudioManager::class.java).ringerMode = AudioManager.RINGER_MODE_SILENT
        val id = "a$run"
        val n = ring(id)
        assertEquals(UrgentAlert.CHANNEL, n.channelId)
        assertTrue(n.flags and Notification.FLAG_INSISTENT != 0)
        assertEquals("🔴 Анна · Команда", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(UrgentAlert.soundUri(app), nm.getNotificationChannel(UrgentAlert.CHANNEL).sound)
        // The raw sound must begin with the RIFF container header.
        assertEquals("RIFF", String(app.resources.openRawResource(R.raw.urgent).use { it.readNBytes(4) }))
        val player = players.single()
        assertEquals(AudioAttributes.USAGE_ALARM, player.audioAttributes.usage)
        assertEquals(ShadowMediaPlayer.State.STARTED, player.state)
        // The server marks the alert "got" once the device has it.
        p.await { alert(id).has("got") }

        // Running the main looper past RING_MS ends the ring: the service stops itself, its player
        // is released and the notification is posted again without FLAG_INSISTENT.
        ShadowLooper.idleMainLooper(UrgentService.RING_MS, TimeUnit.MILLISECONDS)
        assertTrue(shadowOf(svc!!.get()).isStoppedBySelf)
        assertEquals(ShadowMediaPlayer.State.END, player.state)
        val quiet = shown(id)
        assertEquals(0, quiet.flags and Notification.FLAG_INSISTENT)
        assertEquals("🔴 Срочно — ждёт «Увидел»", quiet.extras.getString(Notification.EXTRA_SUMMARY_TEXT))

        // The first action of the quiet notification is "seen", and the server records it with via
        // "shade".
        quiet.actions[0].actionIntent.send()
        p.await { alert(id).optString("via") == "shade" }
        assertEquals("seen", alert(id).getString("state"))
        assertNull(shown(id))
        stop()
        // The retry of a seen alert is dropped: the next ring is the next alert's.
        ring(id, 3, then = "b$run")
    }

    @Test
    fun theScreenSnoozesSeesAndCallsBackTheWebSeesAndStatusTellsTheChannel() {
        val id = "c$run"
        val screen = open(ring(id))
        assertTrue(players.isEmpty())    // the ringer is on: the notification rings alone
        assertEquals(listOf("🔴 Анна", "Команда", "Пожар", "2-й раз из 3", "Увидел", "Через 15 мин", "Перезвонить"), texts(screen))
        click(screen, "Через 15 мин")
        stop()
        assertTrue(screen.isFinishing)
        assertEquals("Отложено на 15 мин", shown(id).extras.getString(Notification.EXTRA_SUMMARY_TEXT))
        p.await { alert(id).optInt("later") == 1 }

        // Attempt 3 of 3, so the screen no longer offers the snooze button.
        val again = open(ring(id, 3))
        assertFalse("Через 15 мин" in texts(again))
        click(again, "Увидел")
        p.await { alert(id).optString("via") == "screen" }
        stop()
        assertTrue(again.isFinishing && shadowOf(svc!!.get()).isStoppedBySelf)

        val cb = "d$run"
        // Builds the screen from the callback action, the second one, and only creates it; it
        // starts MainActivity on the sender's topic and finishes.
        val back = Robolectric.buildActivity(UrgentActivity::class.java, shadowOf(ring(cb).actions[1].actionIntent).savedIntent).create().get()
        val chat = shadowOf(back).nextStartedActivity
        assertEquals(MainActivity::class.java.name, chat.component?.className)
        assertEquals("usrAnn" to "main", chat.getStringExtra("open_topic") to chat.getStringExtra("open_space"))
        assertTrue(back.isFinishing)
        p.await { alert(cb).optString("via") == "callback" }
        stop()

        val web = "e$run"
        ring(web)
        val main = Robolectric.buildActivity(MainActivity::class.java).create()
        val bridge = WebBridge(main.get())
        // A "seen" from the web still leads to a stop intent, which the next line hands to the
        // service.
        bridge.urgentSeen(web, "main")
        stop()
        assertTrue(UrgentAlert.isDone(app, "main", web) && shadowOf(svc!!.get()).isStoppedBySelf)
        assertNull(shown(web))
        assertTrue(JSONObject(bridge.urgentStatus()).run { getBoolean("channel") && getBoolean("bypass") })
        // Turning the channel off makes urgentStatus report channel as false.
        nm.getNotificationChannel(UrgentAlert.CHANNEL).importance = NotificationManager.IMPORTANCE_NONE
        assertFalse(JSONObject(bridge.urgentStatus()).getBoolean("channel"))
        main.destroy()
    }

    @Test
    fun aFailedCancelStopsTheRingA409CountsAsDoneAndAFailureToasts() {
        val id = "f$run"
        ring(id)
        // A cancel with st "failed" stops the ring and removes the notification; the server keeps
        // the state "failed".
        p.push("site.example", "bob", JSONObject().put("type", "urgent_cancel").put("urg", id).put("st", "failed"))
        stop()
        assertTrue(shadowOf(svc!!.get()).isStoppedBySelf)
        assertNull(shown(id))
        assertEquals("failed", alert(id).getString("state"))

        val item = UrgentAlert.get(app, "main", id)!!
        var ok: Boolean? = null
        UrgentAlert.ack(app, item, "seen") { ok = it }
        assertTrue(p.await { ok })
        ShadowLooper.idleMainLooper()
        assertNull(ShadowToast.getLatestToast())
        ok = null
        // An id the server does not know makes the answer fail, so the callback gets false and a
        // toast is shown.
        UrgentAlert.ack(app, item.copy(id = "none$run"), "seen") { ok = it }
        p.await { ok == false }
        assertEquals("Не удалось отправить «Увидел» — откройте чат", p.await { ShadowToast.getTextOfLatestToast() })
    }

    /** Pushes alert [id] (attempt [attempt] of 3) and runs the service with the ring it asks for; [then] rings next. */
    private fun ring(id: String, attempt: Int = 2, then: String? = null): Notification {
        // One push per id, first id and then then, and both carry the same attempt.
        for (u in listOfNotNull(id, then)) p.push("site.example", "bob", JSONObject().put("type", "urgent").put("urg", u)
            .put("sender", "Анна").put("gname", "Команда").put("text", "Пожар").put("try", attempt).put("of", 3)
            .put("from", "usrAnn").put("topic", "grpU$run"))
        val i = next(UrgentService.ACTION_RING)
        // The intent must carry the last id pushed, so with then given, the ring for id was
        // dropped.
        assertEquals(then ?: id, UrgentAlert.Item.fromJson(i.getStringExtra("item"))!!.id)
        // The first ring builds and creates the service; later rings start it again with the new
        // intent.
        svc = svc?.withIntent(i)?.startCommand(0, ++k) ?: Robolectric.buildService(UrgentService::class.java, i).create().startCommand(0, ++k)
        return shadowOf(svc!!.get()).lastForegroundNotification
    }

    /** Hands the service the stop an answer asked for. */
    private fun stop() { svc!!.withIntent(next(UrgentService.ACTION_STOP)).startCommand(0, ++k) }

    private fun next(action: String) = p.await { shadowOf(app).nextStartedService }.also { assertEquals(action, it.action) }

    private fun shown(id: String) = shadowOf(nm).getNotification(nid(id))

    /**
     * A placeholder Item for space "main", used only for its notifId; shown() finds a notification
     * only if this matches the id the service posts under.
     */
    private fun nid(id: String) = UrgentAlert.Item(id, "main", "", 0, "", "", "", "", 1, 4, false, "").notifId

    private fun open(n: Notification) = Robolectric.buildActivity(UrgentActivity::class.java, shadowOf(n.contentIntent).savedIntent).setup().get()

    private fun texts(a: Activity): List<String> {
        // Takes the content view's first child as the screen's column; every child must be a
        // TextView, which Buttons are, or the cast throws.
        val box = a.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        return (0 until box.childCount).map { (box.getChildAt(it) as TextView).text.toString() }
    }

    private fun click(a: Activity, title: String) {
        val box = a.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        (0 until box.childCount).map { box.getChildAt(it) }.first { it is Button && it.text == title }.performClick()
    }

    private fun alert(id: String) = p.space("main").getJSONObject("urgent").getJSONObject(id)
}
