/*
 * Pins BridgeGuard's escaping of text into a quoted script literal and the arguments
 * contactsAllowed accepts.
 */
package ru.cytelio.efir.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class BridgeGuardTest {
    @Test
    fun literalsCannotBreakOutOfTheScript() {
        // Quote, backslash, newline, '<', U+2028 and U+0001 all come out escaped, so the text
        // cannot end the literal or the script tag.
        assertEquals("\"a\\\"b\\\\c\\n\\u003c/script>\\u2028\\u0001\"", BridgeGuard.jsLit("a\"b\\c\n</script>\u2028\u0001"))
    }

    @Test
    fun contactsNeedATrustedMainFrameAndARecentGesture() {
        // With a fourth argument of 5_000, a third of 20_000 (15_000 later) passes, while 20_001,
        // an earlier 4_000, or a fourth of 0 fails.
        assertTrue(BridgeGuard.contactsAllowed(true, true, 20_000, 5_000))
        assertFalse(BridgeGuard.contactsAllowed(true, true, 20_001, 5_000))
        assertFalse(BridgeGuard.contactsAllowed(true, false, 6_000, 5_000))
        assertFalse(BridgeGuard.contactsAllowed(false, true, 6_000, 5_000))
        assertFalse(BridgeGuard.contactsAllowed(true, true, 6_000, 0))
        assertFalse(BridgeGuard.contactsAllowed(true, true, 4_000, 5_000))
    }
}
