/*
 * Tests the Spaces book. Space names map to origins under the trusted host and back. replace
 * merges a server list with the stored entries, keeping known tokens unless an entry is marked
 * out.
 */
package ru.cytelio.efir.app

import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SpacesTest {
    @Before
    fun init() = Space.init(RuntimeEnvironment.getApplication())

    @Test
    fun spaceNamesAndOriginsRoundTripThroughTheTrustedHost() {
        // "main" maps to MAIN both ways. Other names are lowercased, so "Team" gives the team
        // origin.
        assertEquals(Space.MAIN, Spaces.originOf("main"))
        assertEquals("main", Spaces.nameOf(Space.MAIN))
        val team = Spaces.originOf("Team")!!
        assertEquals("https://team.site.example", team)
        // What originOf gives must pass the gate, and nameOf must give the name back.
        assertEquals(team, Space.normalize(team))
        assertEquals("team", Spaces.nameOf(team))
        // Names starting with "ws-" or with a hyphen give null.
        assertNull(Spaces.originOf("ws-x"))
        assertNull(Spaces.originOf("-bad"))
    }

    @Test
    fun replaceKeepsTokensOfKnownSpacesUnlessRevoked() {
        // Tokens for a and b are stored first, so replace can be seen keeping or dropping them.
        Spaces.upsertFromAuth("https://a.site.example", "ann", "tokA")
        Spaces.upsertFromAuth("https://b.site.example", "ann", "tokB")
        // a has no login and keeps its stored token and login. b is marked out, so its token
        // becomes empty and wasOut holds. c brings its own login and token. The untrusted origin
        // is dropped, which leaves three in the pool and none dormant.
        val (pool, dormant) = Spaces.replace(
            """[{"origin":"https://a.site.example"},
                {"origin":"https://b.site.example","out":true},
                {"origin":"https://c.site.example","login":"bob","authToken":"tokC"},
                {"origin":"https://evil.test"}]"""
        )
        assertEquals(listOf("a", "b", "c"), pool.map { it.space })
        assertEquals("tokA", pool[0].authToken)
        assertEquals("ann", pool[0].login)
        assertEquals("", pool[1].authToken)
        assertTrue(Spaces.wasOut("https://b.site.example/"))
        assertTrue(dormant.isEmpty())
        assertTrue(Spaces.hub())
        assertEquals("tokC", Spaces.byName("c")!!.authToken)
        // Garbage leaves the book as it was.
        assertEquals(emptyList<Spaces.Entry>() to emptyList<Spaces.Entry>(), Spaces.replace("{"))
        assertEquals(3, Spaces.all().size)
        // remove returns the removed entry, after which c is gone from all().
        assertEquals("https://c.site.example", Spaces.remove("https://c.site.example")?.origin)
        assertFalse(Spaces.all().any { it.space == "c" })
    }
}
