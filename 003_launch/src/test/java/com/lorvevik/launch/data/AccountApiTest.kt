/*
 * Checks the account client's sign-up and sign-in rules against StubServer: login fails before the
 * emailed link is opened and with a wrong password, and succeeds otherwise. After login, me()
 * reads the account back.
 */
package com.lorvevik.launch.data

import org.robolectric.RuntimeEnvironment
import com.lorvevik.launch.openMailedLink
import com.lorvevik.stubs.keystore.AndroidKeyStoreProvider
import com.lorvevik.stubs.server.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountApiTest {
    private val api = AccountApi(SessionVault(RuntimeEnvironment.getApplication()), "https://account.example")

    /**
     * JUnit builds a new instance for each test, so the key store provider and the server are set
     * up before every test's client is used.
     */
    init {
        AndroidKeyStoreProvider.install()
        StubServer.start()
    }

    @Test
    fun signsUpSignsInAndReadsTheAccount() = runBlocking {
        val nick = "api${System.nanoTime() % 1_000_000}"
        api.register(nick, "$nick@mail.example", "gizli-Sifre1", "gizli-Sifre1")
        // Before verification the failure is told apart by its code; after verification a wrong
        // password is told apart by HTTP status 401.
        assertEquals("EMAIL_NOT_VERIFIED", assertThrows(ApiFailure::class.java) { runBlocking { api.login(nick, "gizli-Sifre1", true) } }.code)
        openMailedLink("$nick@mail.example")
        assertEquals(401, assertThrows(ApiFailure::class.java) { runBlocking { api.login(nick, "yanlis", true) } }.status)
        api.login(nick, "gizli-Sifre1", true)
        assertEquals(nick, api.me().nickname)
    }
}
