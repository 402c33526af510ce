/*
 * Robolectric tests that start with a local profile through LauncherScreen, then drive the home
 * screen, the settings tabs, the device-code account sign-in and the server list by clicking and
 * typing on labelled controls. Each test assigns the shared screen field first, and the state
 * property reads the view model's current state through it, so state cannot be read before that
 * assignment. Assertions mix what the screen shows with fields of that state, such as route,
 * gameMode, heapMiB and message.
 */
package com.lorvevik.launch

import com.lorvevik.launch.game.GameMode
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The home screen, settings, game accounts and servers, driven from their controls. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h400dp-land")
class HomeAndSettingsTest {
    /**
     * Starts a fresh LauncherScreen and continues with the local profile "Gezgin". It returns only
     * once the greeting with that name is shown, so later clicks find the home screen and not the
     * sign-in form.
     */
    private fun signedInLocally(): LauncherScreen = LauncherScreen().apply {
        type("Yerel profil adı", "Gezgin")
        click("Gezgin olarak devam et")
        waitUntil("the home screen") { shows("Merhaba, Gezgin") }
    }

    /**
     * This is a getter and not a stored value, so every read takes the latest state, which changes
     * after each click.
     */
    private val state get() = screen.model.state.value
    private lateinit var screen: LauncherScreen

    @Test
    fun homeShowsTheDeviceLeadsToEachRouteAndOpensTheSocialLinks() {
        screen = signedInLocally()
        assertTrue(screen.shows("Wi-Fi bağlı değil"))
        // Each pair is a home button label and the route that button must set. The click on the
        // "JozzLaunch" label after each check has to bring the home buttons back, or the next
        // button would not be found.
        listOf("Modlar" to "mods", "Gölgelendiriciler" to "shaders", "Gelen kutusu" to "inbox", "Etkinlikler" to "events",
            "Envanter" to "inventory", "Mağaza" to "shop", "Ödüller" to "rewards", "Arkadaşlar" to "friends", "Ayarlar" to "settings",
        ).forEach { (button, route) ->
            screen.click(button)
            assertEquals(route, state.route)
            // With only a local profile, the friends route shows a prompt to sign in with an
            // online account instead of a list.
            if (route == "friends") assertTrue(screen.shows("Arkadaşlarını görmek için JozzLaunch hesabınla giriş yap."))
            screen.click("JozzLaunch")
        }
        screen.click("Discord bağlantısını aç")
        // Robolectric records started activities, and the social link button must start one whose
        // data is the configured invite link.
        assertEquals("https://discord.gg/example", shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.dataString)
        screen.click("Oyna")
        // Either outcome passes: a launch recorded as gameProgress, or a message explaining why
        // there is none.
        assertTrue(state.gameProgress != null || state.message != null)
    }

    @Test
    fun signsInWithMicrosoftByDeviceCodeSelectsAndDisconnects() {
        screen = signedInLocally()
        screen.click("Ayarlar")
        screen.click("Microsoft ile giriş yap")
        // With no client ID saved, the sign-in attempt sets the error flag. Saving one in the
        // connection dialog clears it.
        assertTrue(state.error)
        screen.click("Microsoft bağlantı ayarı")
        screen.type("Client ID", "0f1e2d3c-4b5a-6978-8796-a5b4c3d2e1f0")
        screen.click("Bağlantı ayarını kaydet")
        assertFalse(state.error)
        screen.click("Microsoft ile giriş yap")
        // The device code arrives asynchronously, so the test polls for it before approving.
        screen.waitUntil("the device code") { state.deviceLogin != null }
        // The answer approves the code for an account named Steve, and that account then becomes
        // the selected game mode.
        approve(state.deviceLogin!!.code, "&name=Steve")
        screen.waitUntil("the Microsoft account") { state.microsoftName == "Steve" }
        assertEquals(GameMode.MICROSOFT, state.gameMode)
        // The account entries switch gameMode between the local profile and the linked account
        // without signing out.
        screen.click("Çevrimdışı: Gezgin")
        assertEquals(GameMode.OFFLINE, state.gameMode)
        screen.click("Microsoft: Steve")
        assertEquals(GameMode.MICROSOFT, state.gameMode)
        // Disconnecting clears both the account name and the game mode, so no mode is left
        // selected.
        screen.click("Bağlantıyı kaldır")
        assertNull(state.microsoftName)
        assertNull(state.gameMode)

        screen.click("Microsoft ile giriş yap")
        screen.waitUntil("the device code") { state.deviceLogin != null }
        // A declined code must clear deviceLogin and set the refusal message.
        approve(state.deviceLogin!!.code, "&decline=1")
        screen.waitUntil("the refusal") { state.deviceLogin == null && state.message == "Microsoft girişi onaylanmadı." }
    }

    /** What the user does on the sign-in page with the code the launcher shows. */
    private fun approve(code: String, answer: String) {
        // The answer begins with "&", so it is appended directly after the code as extra query
        // parameters. The response is closed unread.
        OkHttpClient().newCall(Request.Builder().url("https://login.microsoftonline.com/link?otc=$code$answer").build()).execute().close()
    }

    @Test
    fun addsChecksConnectsAndRemovesServers() {
        screen = signedInLocally()
        screen.click("Ayarlar")
        screen.click("Sunucular")
        screen.click("+ Sunucu ekle")
        // The order of inputs matters: an address with no name is refused with the name message,
        // and a name with an address containing a space is refused with the address message.
        screen.type("Adres (alan:port)", "ev.example:25570")
        screen.click("Ekle")
        assertEquals("Sunucuya bir ad ver.", state.message)
        screen.type("Sunucu adı", "Ev")
        screen.type("Adres (alan:port)", "ev example")
        screen.click("Ekle")
        assertEquals("Geçerli bir sunucu adresi yaz.", state.message)
        screen.type("Adres (alan:port)", "ev.example:25570")
        screen.click("Ekle")
        assertTrue(screen.shows("ev.example:25570"))
        screen.click("Bağlan")
        // The wait ends when a launch starts or when a message appears that does not contain
        // "Sunucu". The launch is then cancelled before the entry is removed.
        screen.waitUntil("the launch") { state.gameProgress != null || state.message?.contains("Sunucu") == false }
        screen.model.cancelGame()
        // Two clicks on "Sil" are needed before the address is gone. click picks the last matching
        // node, so the second click hits the topmost "Sil".
        screen.click("Sil")
        screen.click("Sil")
        assertFalse(screen.shows("ev.example:25570"))
    }

    @Test
    fun keepsMemoryMotionNetworkAndControlsAndShowsTheLicences() {
        screen = signedInLocally()
        // A heap under the policy's minimum (an older setting) is read as the minimum.
        screen.model.heap(300)
        assertEquals(512, state.heapMiB)
        screen.click("Ayarlar")
        screen.click("Cihaz")
        // slide moves the last slider on screen, here the heap, to 1024 MiB.
        screen.slide(1024f)
        assertEquals(1024, state.heapMiB)
        screen.click("Hareketleri azalt")
        screen.click("Yalnızca Wi-Fi ile indir")
        // After one click each, reduced motion is on and Wi-Fi-only downloads are off.
        assertTrue(state.reducedMotion)
        assertFalse(state.wifiOnly)
        screen.click("Kontroller")
        screen.click("Joystick")
        assertTrue(state.touch.joystick)
        screen.click("Tuşları ve konumları düzenle")
        // The editor activity receives an extra naming the selected layout, which is "joystick"
        // after the toggle above.
        assertEquals("joystick", shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.getStringExtra("controlsEditor"))
        screen.click("Düzeni sıfırla")
        // Resetting takes a confirming second click, and the resulting message says the previous
        // layout was backed up.
        screen.click("Sıfırla")
        assertEquals("Seçili düzen sıfırlandı. Önceki düzenin yedeklendi.", state.message)
        screen.click("Oyun motoru ve ses · Açık kaynak lisansları")
        assertTrue(screen.shows("Açık kaynak lisansları"))
        screen.click("Kapat")
        screen.click("Hesap ekranına dön")
        assertTrue(screen.shows("Giriş yap"))
    }
}
