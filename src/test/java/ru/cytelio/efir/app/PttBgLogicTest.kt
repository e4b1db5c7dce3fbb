/*
 * Checks PttBgLogic as plain functions with no Android runner. Covered are channel parsing,
 * deduplication and rotation, the mapping of hardware-key intents, the gate for hardware presses,
 * the turning of floor-request replies into a result and message, and start routing with backoff.
 */
package ru.cytelio.efir.app

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class PttBgLogicTest {
    /**
     * Fixed origin and space "a" with title "T", so that two channels differ only by topic.
     */
    private fun chan(topic: String) = PttBgLogic.Chan("https://a.site.example", "a", topic, "T")

    @Test
    fun channelsKeepTheirOriginAndRotate() {
        // The input origin has a trailing slash and no title.
        val c = PttBgLogic.Chan.of(JSONObject().put("origin", "https://a.site.example/").put("topic", "grpAbcd1").put("space", "a"))!!
        // The origin must stay an origin: logout compares it with the space's normalized origin.
        assertEquals("https://a.site.example", Space.normalize(c.origin))
        // With no title given, the default channel title is used.
        assertEquals("Рация", c.title)
        // A topic starting with "usr" is refused and gives null.
        assertNull(PttBgLogic.Chan.of(JSONObject().put("origin", "https://a.site.example").put("topic", "usrAbcd1")))
        // Serializing and parsing back gives an equal channel.
        assertEquals(c, PttBgLogic.Chan.parse(c.toJson().toString()))

        // Three entries with one repeated topic leave two channels, so duplicates are dropped.
        val list = PttBgLogic.Chan.list("""[${chan("grpAAAA1").toJson()},${chan("grpBBBB2").toJson()},${chan("grpAAAA1").toJson()}]""")
        assertEquals(2, list.size)
        assertEquals("grpBBBB2", PttBgLogic.next(list, list[0])!!.topic)
        assertEquals("grpAAAA1", PttBgLogic.next(list, list[1])!!.topic)
        // next wraps around: the first goes to the second, the second back to the first, and null
        // starts at the first.
        assertEquals("grpAAAA1", PttBgLogic.next(list, null)!!.topic)
    }

    @Test
    fun hardwareKeysAndFloorRules() {
        assertEquals(true, PttBgLogic.hwKey("com.zebra.intent.action.PTT_DOWN"))
        // Here the knoxType value decides: type 2 reads as a release even though keyDown is true.
        assertEquals(false, PttBgLogic.hwKey(PttBgLogic.KNOX_KEY, keyDown = true, knoxType = 2))
        assertEquals(true, PttBgLogic.hwKey("com.kodiak.intent.action.PTT_BUTTON", state = "PRESSED"))
        // An action that is not recognized gives null rather than false.
        assertNull(PttBgLogic.hwKey("com.symbol.button.L1"))
        // A press 120 ms after the last one, while the web page is on, is refused. A
        // background-live press after 5000 ms passes.
        assertFalse(PttBgLogic.hwAllowed(true, null, bg = false, bgActive = false, bgLive = false, webOn = true, talking = false, sinceLastDownMs = 120))
        assertTrue(PttBgLogic.hwAllowed(true, null, bg = true, bgActive = true, bgLive = true, webOn = false, talking = false, sinceLastDownMs = 5000))
        assertFalse(PttBgLogic.hwAllowed(false, false, bg = false, bgActive = false, bgLive = false, webOn = true, talking = false, sinceLastDownMs = -1))

        assertEquals(true to null, PttBgLogic.takeResult(200, true, false, null, null))
        // 409 names the current speaker, the last argument. 401 with "no_voice" means no right to
        // speak, and code 0 means no connection.
        assertEquals(false to "Эфир занят: говорит Ира", PttBgLogic.takeResult(409, false, true, null, "Ира"))
        assertEquals(false to "Вам не дали слова в этом канале", PttBgLogic.takeResult(401, false, true, "no_voice", null))
        assertEquals(false to "Нет связи с сервером", PttBgLogic.takeResult(0, false, false, null, null))
        // While live and not talking, the text names the speaker given as the fourth argument, not
        // the third.
        assertEquals("Эфир занят: говорит Ира", PttBgLogic.text(PttBgLogic.Phase.LIVE, false, "Олег", "Ира"))
        assertEquals(PttBgLogic.Start.BG, PttBgLogic.startRoute(null, "web", saved = true, pageExtras = true))
        // The same web start with a saved channel goes to the background with a null first
        // argument, and bails with "other".
        assertEquals(PttBgLogic.Start.BAIL, PttBgLogic.startRoute("other", "web", saved = true, pageExtras = true))
        // The seventh attempt waits 60 000 ms.
        assertEquals(60_000L, PttBgLogic.backoffMs(7))
    }
}
