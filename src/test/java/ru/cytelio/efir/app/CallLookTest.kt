/*
 * Checks CallLook's initials, colour index and avatar drawing, run under Robolectric for the
 * Android graphics classes.
 */
package ru.cytelio.efir.app

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CallLookTest {
    @Test
    fun avatarsTakeInitialsAndAStableColour() {
        // Initials take the first letters of the first two words, ignoring extra spaces; one word
        // repeats its letter, and a blank name gives "?".
        assertEquals("AP", CallLook.initials("  anna   petrova ivanovna"))
        assertEquals("AA", CallLook.initials("Anna"))
        assertEquals("?", CallLook.initials(" "))
        // "A" hashes to 65, and 65 mod 8 is 1; the hash is read as unsigned 32 bits, so the index
        // is 0..7.
        assertEquals(1, CallLook.avIndex("A"))
        assertEquals(CallLook.avIndex("Мария Ивановна"), CallLook.avIndex("Мария Ивановна"))
        assertEquals(((("AB".hashCode().toLong()) and 0xFFFFFFFFL) % 8).toInt(), CallLook.avIndex("AB"))
        val bmp = CallLook.avatarBitmap("Иван", 64)
        assertEquals(64, bmp.width)
        assertEquals(38f, CallLook.avatarBg("x", 100).cornerRadius, 0f)
    }
}
