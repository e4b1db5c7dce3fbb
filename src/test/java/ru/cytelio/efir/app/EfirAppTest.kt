/*
 * Checks that the Robolectric application is EfirApp and that its onCreate gave the context to
 * Space. It also checks that Telecom.register adds a self-managed phone account labelled "Эфир"
 * under Telecom.handle.
 */
package ru.cytelio.efir.app

import android.telecom.PhoneAccount
import android.telecom.TelecomManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class EfirAppTest {
    @Test
    fun appStartsAndRegistersItsSelfManagedAccount() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is EfirApp)
        // EfirApp.onCreate hands the context to Space.
        assertEquals(app, Space.appContext())
        assertTrue(Telecom.register(app))
        val account = app.getSystemService(TelecomManager::class.java).getPhoneAccount(Telecom.handle(app))
        assertEquals("Эфир", account.label.toString())
        assertTrue(account.hasCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED))
    }
}
