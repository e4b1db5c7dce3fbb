/*
 * Checks Space.normalize and switching between spaces. normalize lowercases scheme and host, drops
 * a trailing slash and maps the www host to MAIN. It gives null for ws- hosts, lookalike suffixes
 * and plain http. switchTo returns the previous origin, or null when nothing changes.
 */
package ru.cytelio.efir.app

import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SpaceTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun normalizeAcceptsOnlyTrustedOriginsAndSwitchReturnsThePrevious() {
        assertEquals("https://team.site.example", Space.normalize("HTTPS://Team.site.example/"))
        assertEquals(Space.MAIN, Space.normalize("https://www.site.example"))
        assertNull(Space.normalize("https://ws-1.site.example"))
        assertNull(Space.normalize("https://site.example.evil.test"))
        assertNull(Space.normalize("http://site.example"))

        // After init the current origin is MAIN.
        Space.init(app)
        assertEquals(Space.MAIN, Space.origin())
        assertEquals(Space.MAIN, Space.switchTo("https://team.site.example"))
        assertEquals("https://team.site.example", Space.origin())
        // api appends the path under the current origin's messenger-api prefix.
        assertEquals("https://team.site.example/messenger-api/features", Space.api("/features"))
        // The same space again, or an untrusted one, changes nothing.
        assertNull(Space.switchTo("https://team.site.example/"))
        assertNull(Space.switchTo("https://evil.test"))
        assertEquals("https://team.site.example", Space.origin())
    }
}
