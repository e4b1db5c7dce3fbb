/*
 * Pure checks of ScreenShareLogic without the Android runtime: which view a call shows, the zoom
 * and pan arithmetic, and the screen message format with its call id.
 */
package ru.cytelio.efir.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ScreenShareLogicTest {
    @Test
    fun viewZoomAndSignals() {
        assertEquals(ScreenShareLogic.View.NONE, ScreenShareLogic.view(false, false, true))
        assertEquals(ScreenShareLogic.View.SCREEN, ScreenShareLogic.view(true, true, null))
        assertEquals(ScreenShareLogic.View.NONE, ScreenShareLogic.view(true, true, false))
        assertEquals(ScreenShareLogic.View.CAMERA, ScreenShareLogic.view(false, true, null))

        assertEquals(-30f, ScreenShareLogic.zoomShift(10f, 50f, 1f, 2f), 0f)
        assertEquals(40f, ScreenShareLogic.clampShift(90f, 100f, 2f, 120f), 0f)
        assertEquals(0f, ScreenShareLogic.clampShift(90f, 100f, 1f, 120f), 0f)
        // clampScale caps a scale of 9 at 5.
        assertEquals(5f, ScreenShareLogic.clampScale(9f), 0f)

        // A message built for call id 4 parses only when read with id 4 and gives null for id 5.
        // One built with a null id and false is read as false under id 5.
        assertEquals(true, ScreenShareLogic.parseScreen(ScreenShareLogic.screenMsg(true, 4), 4))
        assertNull(ScreenShareLogic.parseScreen(ScreenShareLogic.screenMsg(true, 4), 5))
        assertEquals(false, ScreenShareLogic.parseScreen(ScreenShareLogic.screenMsg(false, null), 5))
        // A message of another type ("rec") gives null, even with "on" true.
        assertNull(ScreenShareLogic.parseScreen("""{"t":"rec","on":true}""", 5))
        assertEquals(false, ScreenShareLogic.flagOn("""{"flags":{"callrec":true}}"""))
        // A blank name falls back to the generic caption.
        assertEquals("Собеседник показывает экран", ScreenShareLogic.caption(" "))
    }
}
