/*
 * Drives CallReconn on a virtual clock: when tries start and stop, when a loop gives up, how an
 * orphaned call waits unless the relay works, and the bye and hang-up verdicts.
 */
package ru.cytelio.efir.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class CallReconnTest {
    /** Virtual clock: timers fire when [advance] passes their time. */
    private class Clock : CallReconn.Timers {
        var t = 0L
        private val due = ArrayList<Pair<Long, () -> Unit>>()
        /**
         * The handle is the (due time, callback) pair itself, which cancel removes from the list
         * again.
         */
        override fun post(ms: Long, f: () -> Unit): Any { val h = (t + ms) to f; due.add(h); return h }
        override fun cancel(h: Any?) { due.remove(h) }
        fun advance(ms: Long) {
            val end = t + ms
            while (true) {
                // Timers fire in due order, with t set to each one's time first; one posted by a
                // callback still fires in this advance if it falls due before end.
                val next = due.filter { it.first <= end }.minByOrNull { it.first } ?: break
                due.remove(next); t = next.first; next.second()
            }
            t = end
        }
    }

    @Test
    fun retriesUntilRecoveredOrTheDeadline() {
        val c = Clock()
        val tries = ArrayList<Long>(); var gaveUp = -1; var ended = -1
        val r = CallReconn(c, { c.t }, onTry = { _, at -> tries.add(at) },
            onGiveUp = { _, n -> gaveUp = n }, onEnd = { _, n -> ended = n })
        r.lost("disconnected")
        c.advance(1_999); assertTrue(tries.isEmpty())
        // The first try after a loss comes 2_000 ms later, and onTry gets the clock's time.
        c.advance(1); assertEquals(listOf(2_000L), tries)
        r.lost("failed")                       // an active loop tries again at once
        c.advance(0); assertEquals(2, tries.size)
        r.recovered()
        // Recovery ends the loop with its count of tries, 2, and no timer is left to fire.
        assertEquals(2, ended); assertFalse(r.active)
        c.advance(60_000); assertEquals(2, tries.size)

        r.lost("failed")
        c.advance(CallReconn.RECONNECT_MS)
        // Left unrecovered, a loop gives up once RECONNECT_MS has passed, reporting a count of 9.
        assertFalse(r.active); assertEquals(9, gaveUp)
    }

    @Test
    fun anOrphanedCallWaitsWithoutRelayAndEndsSooner() {
        val c = Clock()
        var tries = 0; var gaveUpAt = -1L
        val r = CallReconn(c, { c.t }, onTry = { _, _ -> tries++ }, onGiveUp = { ms, _ -> gaveUpAt = ms })
        r.orphan()
        r.lost("failed")
        c.advance(CallReconn.ORPHAN_MS)
        // Orphaned with the relay unusable, nothing is tried and it gives up at ORPHAN_MS.
        assertEquals(0, tries); assertEquals(CallReconn.ORPHAN_MS, gaveUpAt)

        // The tries counter is shared, so 1 below means the relayed loop tried at once.
        val relayed = CallReconn(c, { c.t }, onTry = { _, _ -> tries++ })
        relayed.relayOk = { true }
        relayed.orphan(); relayed.lost("failed"); c.advance(0)
        assertEquals(1, tries)
    }

    @Test
    fun byeAndHangupVerdicts() {
        assertTrue(CallReconn.isBye(CallReconn.byeMsg(3), 3))
        assertFalse(CallReconn.isBye(CallReconn.byeMsg(3), 4))
        // A bye without a seq ends any call.
        assertTrue(CallReconn.isBye(CallReconn.byeMsg(null), 4))
        assertEquals("end", CallReconn.hangupVerdict("disconnected", false))
        // The same disconnect ends the call when the second argument is false, and orphans it when
        // it is true.
        assertEquals("orphan", CallReconn.hangupVerdict("disconnected", true))
        assertEquals("end", CallReconn.hangupVerdict("declined", true))
        assertEquals("wait", CallReconn.hangupVerdict(null, true))
        assertFalse(CallReconn.calleeMayRestart(3, 7_999))
    }
}
