/*
 * Checks CallRecLogic's pure parts: the ADTS header of an AAC frame, the rec signal and peer-card
 * checks, upload verdicts by HTTP status and body, the flag parser, and the PCM conversions.
 */
package ru.cytelio.efir.app

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class CallRecLogicTest {
    @Test
    fun adtsHeaderDescribesOneMono16kFrame() {
        val h = CallRecLogic.adts(100)
        assertEquals(7, h.size)
        val b = h.map { it.toInt() and 0xFF }
        assertEquals(0xFFF, (b[0] shl 4) or (b[1] shr 4))           // sync word
        assertEquals(1, b[1] and 1)                                  // no CRC
        assertEquals(1, b[2] shr 6)                                  // AAC-LC (object type - 1)
        assertEquals(8, (b[2] shr 2) and 0xF)                        // 16000 Hz
        assertEquals(1, ((b[2] and 1) shl 2) or (b[3] shr 6))        // mono
        // The frame length counts the header too: 100 payload bytes plus 7 header bytes give 107.
        assertEquals(107, ((b[3] and 3) shl 11) or (b[4] shl 3) or (b[5] shr 5))
    }

    @Test
    fun signalsVerdictsAndPcm() {
        val msg = CallRecLogic.recMsg(true, 7, 1)
        // A rec message counts only for the call whose seq it carries: 7 matches, 8 gives null.
        assertEquals(true, CallRecLogic.parseRec(msg, 7))
        assertNull(CallRecLogic.parseRec(msg, 8))
        // A message made without a seq applies to any call, here 8.
        assertEquals(false, CallRecLogic.parseRec(CallRecLogic.recMsg(false, null), 8))
        assertTrue(CallRecLogic.cardMeansPeerRec(true, "call", "usrB", "usrA", 9, 7))
        // The same arguments as above but with the fifth equal to the sixth (7 and 7) give false,
        // where 9 gave true.
        assertFalse(CallRecLogic.cardMeansPeerRec(true, "call", "usrB", "usrA", 7, 7))
        // A 200 whose body says not_recording is DEAD, a duplicate 409 counts as OK, 413 drops the
        // chunk, and 503 with no body is retried.
        assertEquals(CallRecLogic.Up.DEAD, CallRecLogic.chunkVerdict(200, """{"error":"not_recording"}"""))
        assertEquals(CallRecLogic.Up.OK, CallRecLogic.chunkVerdict(409, """{"dup":true}"""))
        assertEquals(CallRecLogic.Up.DROP, CallRecLogic.chunkVerdict(413, ""))
        assertEquals(CallRecLogic.Up.RETRY, CallRecLogic.chunkVerdict(503, null))
        assertTrue(CallRecLogic.flagOn("""{"flags":{"callrec":"1"}}"""))

        // Stereo LE 16-bit (100, 300) and (-2, -4) → mono 200 and -3.
        val pcm = byteArrayOf(100, 0, 44, 1, -2, -1, -4, -1)
        assertArrayEquals(shortArrayOf(200, -3), CallRecLogic.toMono(pcm, pcm.size, 2))
        // Six samples at 48_000 Hz become two, one for each three in: here 2 and 5.
        assertArrayEquals(shortArrayOf(2, 5), CallRecLogic.resample(shortArrayOf(1, 2, 3, 4, 5, 6), 48_000))
        assertEquals(10_400L, CallRecLogic.padBefore(20_000, 2_000, 1_600))
        assertEquals(30_000L, CallRecLogic.backoffMs(9))
    }
}
