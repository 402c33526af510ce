/*
 * Robolectric tests of the sign-in form and the account lifecycle. Each test starts LauncherScreen
 * on a fresh app, with a StubServer account named from the nanosecond clock. The signUp and signIn
 * extensions fill the form by field label and wait on the view model's state, so a test continues
 * only after the request has ended. Email verification and password reset are completed outside
 * the app by opening the server's latest mailed link with openMailedLink, as a browser would. A
 * restart with fresh = false keeps the stored preferences, which is how a restored session is
 * checked.
 */
package com.lorvevik.launch

import com.lorvevik.launch.data.SocialPresence
import com.lorvevik.stubs.server.StubServer
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The launcher's start and account jobs, driven from the auth form and the shell. */
@RunWith(RobolectricTestRunner::class)
class LauncherStartTest {
    /**
     * The suffix is in the range 0 to 999 999, so nickname and email differ between test
     * instances. Every test signs up or signs in under them.
     */
    private val nick = "oyuncu${System.nanoTime() % 1_000_000}"
    private val email = "$nick@mail.example"

    /**
     * Opens the sign-up panel, enters the same password twice and submits. The wait ends once the
     * panel is back on login with a message set.
     */
    private fun LauncherScreen.signUp() {
        click("Hesap oluştur")
        type("Oyuncu adı", nick)
        type("E-posta", email)
        type("Şifre", "gizli-Sifre1")
        type("Şifre (tekrar)", "gizli-Sifre1")
        click("Hesap oluştur")
        waitUntil("the sign-up notice") { model.state.value.authPanel == "login" && model.state.value.message != null }
    }

    /**
     * This waits only until busy is false, not for success, so callers check error or user
     * themselves.
     */
    private fun LauncherScreen.signIn(password: String = "gizli-Sifre1", identity: String = nick) {
        type("Oyuncu adı veya e-posta", identity)
        type("Şifre", password)
        click("Giriş yap")
        waitUntil("the sign-in") { !model.state.value.busy }
    }

    @Test
    fun signsUpVerifiesSignsInAndRestoresTheSessionAtTheNextStart() {
        val screen = LauncherScreen()
        assertTrue(screen.shows("Giriş yap"))
        screen.signUp()
        screen.signIn()
        // The first sign-in fails because the email is not yet verified.
        assertEquals(true, screen.model.state.value.error)
        screen.click("Doğrulama e-postasını yeniden gönder")
        // Opening the resent verification link verifies the address, so the next sign-in reaches
        // the shell.
        openMailedLink(email)
        screen.signIn()
        screen.waitUntil("the shell") { screen.shows("Ayarlar") }
        assertEquals(nick, screen.model.state.value.user?.nickname)

        // The second start keeps the preferences, so the session must come back without signing
        // in.
        val restarted = LauncherScreen(fresh = false)
        restarted.waitUntil("the restored session") { restarted.model.state.value.user?.nickname == nick }
        assertTrue(restarted.shows("Merhaba, $nick"))
    }

    @Test
    fun refusesEmptyFieldsAndAWrongPasswordAndSendsAResetLink() {
        val screen = LauncherScreen()
        // Signing in with empty fields must be refused with error set.
        screen.click("Giriş yap")
        screen.waitUntil("the refusal") { screen.model.state.value.error }
        screen.signUp()
        openMailedLink(email)
        screen.signIn(password = "yanlis-sifre")
        assertTrue(screen.model.state.value.error && screen.model.state.value.user == null)
        screen.click("Şifremi unuttum")
        screen.type("Oyuncu adı veya e-posta", email)
        screen.click("Sıfırlama bağlantısı gönder")
        // The latest mail to the address must now be a reset link, not the verification link.
        screen.waitUntil("the reset mail") { StubServer.latestLink(email)!!.contains("/reset") }
    }

    @Test
    fun enrollsAnOlderAccountAndLinksItWithTheLocalPassword() {
        // An older account exists under the same nickname. Signing in with its password opens the
        // "authme" enrollment panel instead of the shell.
        StubServer.addAuthMeAccount(nick, "eski-sifre")
        val screen = LauncherScreen()
        screen.signIn(password = "eski-sifre")
        screen.waitUntil("the enrollment panel") { screen.model.state.value.authPanel == "authme" }
        screen.type("E-posta", email)
        screen.type("Sunucudaki şifren", "eski-sifre")
        screen.click("Hesabı bağla ve e-postayı doğrula")
        // Enrollment returns to the login panel, and signing in works only after the mailed link
        // is opened.
        screen.waitUntil("the enrollment") { screen.model.state.value.authPanel == "login" && !screen.model.state.value.busy }
        openMailedLink(email)
        screen.signIn(password = "eski-sifre")
        screen.waitUntil("the shell") { screen.model.state.value.user?.nickname == nick }

        // The second nickname takes the last six characters of the first, so it stays unique per
        // test instance.
        val second = "eski${nick.takeLast(6)}"
        StubServer.addAuthMeAccount(second, "ikinci-sifre")
        screen.click("Ayarlar")
        screen.click("Hesap")
        screen.click("Çıkış yap")
        // From the signed-out form, this option leads to enrollment with a new email and a new
        // password, plus the old account's password.
        screen.click("Önceden ayrı JozzLaunch hesabım vardı")
        screen.type("Oyuncu adı", second)
        screen.type("E-posta", "$second@mail.example")
        screen.type("Yeni şifre", "gizli-Sifre2")
        screen.type("Sunucudaki şifren", "ikinci-sifre")
        screen.click("Hesabı bağla ve e-postayı doğrula")
        screen.waitUntil("the second enrollment") { screen.model.state.value.authPanel == "login" && !screen.model.state.value.busy }
        assertEquals(false, screen.model.state.value.error)
    }

    @Test
    fun asksForTheLocalPasswordOfAnOlderAccountWithTheSameName() {
        // Here the new account and the older one share a nickname but not a password. After
        // sign-in the app sets needsLocalPassword and links the accounts only once the older
        // password is given.
        StubServer.addAuthMeAccount(nick, "yerel-sifre")
        val screen = LauncherScreen()
        screen.signUp()
        openMailedLink(email)
        screen.signIn()
        assertTrue(screen.model.state.value.needsLocalPassword)
        screen.type("Sunucudaki şifren", "yerel-sifre")
        screen.click("Giriş yap")
        screen.waitUntil("the linked sign-in") { screen.model.state.value.user?.nickname == nick }
    }

    @Test
    fun continuesWithALocalProfile() {
        val screen = LauncherScreen()
        screen.type("Yerel profil adı", "Gezgin")
        screen.click("Gezgin olarak devam et")
        screen.waitUntil("the home screen") { screen.shows("Merhaba, Gezgin") }
    }

    @Test
    fun setsPresenceAndRenewsIt() {
        val screen = LauncherScreen()
        screen.signUp()
        openMailedLink(email)
        screen.signIn()
        screen.waitUntil("the shell") { screen.shows("Çevrimiçi") }
        screen.click("Çevrimiçi")
        screen.click("Rahatsız etme")
        // The chosen presence first shows on the user. The heartbeat's status flow must then
        // report DND as well.
        screen.waitUntil("the new presence") { screen.model.state.value.user?.presence == "dnd" }
        screen.waitUntil("the heartbeat") { screen.model.api.socialPresence.status.value == SocialPresence.DND }
    }

    @Test
    fun signsOutDeletesTheAccountAndReturnsToTheFormWhenTheServerEndsTheSession() {
        val screen = LauncherScreen()
        screen.signUp()
        openMailedLink(email)
        screen.signIn()
        screen.click("Ayarlar")
        // Settings lists the local game profile under the account's nickname.
        assertTrue(screen.shows("Çevrimdışı: $nick"))
        screen.click("Hesap")
        screen.click("Çıkış yap")
        screen.waitUntil("the auth form") { screen.shows("Giriş yap") }

        screen.signIn()
        screen.click("Ayarlar")
        screen.click("Hesap")
        screen.click("Hesabımı sil")
        // A wrong password keeps the user signed in with error set. The dialog is then opened
        // again and the right password is entered.
        screen.type("Şifre", "yanlis-sifre")
        screen.click("Hesabımı sil")
        screen.waitUntil("the refusal") { screen.model.state.value.error && screen.model.state.value.user != null }
        screen.click("Hesabımı sil")
        screen.type("Şifre", "gizli-Sifre1")
        screen.click("Hesabımı sil")
        screen.waitUntil("the deletion") { screen.shows("Giriş yap") }

        // A second account, using a prefixed email, is used to check what happens when the server
        // ends the session.
        val email2 = "ikinci$email"
        screen.click("Hesap oluştur")
        screen.type("Oyuncu adı", "${nick}b")
        screen.type("E-posta", email2)
        screen.type("Şifre", "gizli-Sifre1")
        screen.type("Şifre (tekrar)", "gizli-Sifre1")
        screen.click("Hesap oluştur")
        screen.waitUntil("the sign-up") { screen.model.state.value.authPanel == "login" && !screen.model.state.value.busy }
        openMailedLink(email2)
        screen.signIn(identity = "${nick}b")
        screen.waitUntil("the shell") { screen.model.state.value.user != null }
        // The reset request goes through the view model directly; the test then waits for a reset
        // link to be mailed.
        screen.model.requestPasswordReset(email2)
        screen.waitUntil("the reset mail") { StubServer.latestLink(email2)!!.contains("/reset") }
        val link = StubServer.latestLink(email2)!!
        // The token is taken from the link's query string and posted with a new password to the
        // link's path, as the reset page's form would do.
        OkHttpClient().newCall(Request.Builder().url(link.substringBefore("?"))
            .post(FormBody.Builder().add("token", link.substringAfter("token=")).add("password", "yeni-Sifre12").build()).build()).execute().close()
        // After the password change, the next authenticated call must return the app to the
        // sign-in form with no user.
        screen.model.refreshCosmeticBalance()
        screen.waitUntil("the auth form") { screen.model.state.value.user == null && screen.shows("Giriş yap") }
    }
}
