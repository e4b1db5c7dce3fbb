/*
 * Checks that the hold flag and optional timestamp put in by CallRelay.holdMsg read back through
 * holdOf and tsOf. Both readers return null for a message without those fields or for null. newKey
 * gives 200 distinct keys, each starting with "a".
 */
package ru.cytelio.efir.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class CallRelayTest {
    @Test
    fun holdMessagesAndKeys() {
        val hold = CallRelay.holdMsg(true, 12, 1_700_000_000_123L)
        assertEquals(true, CallRelay.holdOf(hold))
        assertEquals(false, CallRelay.holdOf(CallRelay.holdMsg(false, null)))
        assertEquals(1_700_000_000_123L, CallRelay.tsOf(hold))
        assertNull(CallRelay.holdOf("""{"t":"bye"}"""))
        assertNull(CallRelay.tsOf(null))
        val keys = (1..200).map { CallRelay.newKey() }
        assertEquals(200, keys.toSet().size)
        assertTrue(keys.all { it.startsWith("a") })
    }
}
