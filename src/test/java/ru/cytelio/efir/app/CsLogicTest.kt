/*
 * Checks CsLogic's pure decisions. endOf picks an outcome from the end reason, whether this side
 * placed the call and whether it was answered. routeKinds turns a route number into audio kinds,
 * routeOf and kindOfRoute undo each other for every kind, and parseFlags reads two flags from
 * JSON.
 */
package ru.cytelio.efir.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class CsLogicTest {
    @Test
    fun endReasonsMapToTheOutcomeForEachSide() {
        // local-hangup gives REJECTED before answering and LOCAL after, and an unlisted state-
        // reason after answering gives REMOTE.
        assertEquals(CsLogic.End.REJECTED, CsLogic.endOf("local-hangup", caller = false, answered = false))
        assertEquals(CsLogic.End.LOCAL, CsLogic.endOf("local-hangup", caller = false, answered = true))
        assertEquals(CsLogic.End.REMOTE, CsLogic.endOf("state-missed", caller = true, answered = false))
        assertEquals(CsLogic.End.MISSED, CsLogic.endOf("ring-timeout", caller = false, answered = false))
        assertEquals(CsLogic.End.CANCELED, CsLogic.endOf("push-cancel", caller = true, answered = false))
        assertEquals(CsLogic.End.BUSY, CsLogic.endOf("state-busy", caller = true, answered = false))
        assertEquals(CsLogic.End.ERROR, CsLogic.endOf("reconnect-timeout", caller = true, answered = true))
        assertEquals(CsLogic.End.REMOTE, CsLogic.endOf("state-whatever", caller = false, answered = true))
    }

    @Test
    fun routesAndFlags() {
        // Route number 5 gives wired, earpiece and speaker in that order; 0 still gives speaker
        // alone.
        assertEquals(listOf(CallAudio.Kind.WIRED, CallAudio.Kind.EARPIECE, CallAudio.Kind.SPEAKER), CsLogic.routeKinds(5))
        assertEquals(listOf(CallAudio.Kind.SPEAKER), CsLogic.routeKinds(0))
        for (k in CallAudio.Kind.values()) assertEquals(k, CsLogic.kindOfRoute(CsLogic.routeOf(k)))
        // connsvc as the string "1" reads true and connsvc_log as the number 0 reads false; JSON
        // without "flags" gives null.
        assertEquals(true to false, CsLogic.parseFlags("""{"flags":{"connsvc":"1","connsvc_log":0}}"""))
        assertNull(CsLogic.parseFlags("""{"other":1}"""))
        assertTrue(CsLogic.brokenAfter(2))
        assertFalse(CsLogic.use(26, true, broken = true))
    }
}
