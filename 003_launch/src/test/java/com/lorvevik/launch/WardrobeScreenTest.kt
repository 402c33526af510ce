/*
 * Exercises the wardrobe, appearance settings, local accessories and hub profile through the
 * launcher's controls. signedIn() registers and verifies an account with a remembered login, then
 * opens a second LauncherScreen that restores that session. The pick and addSkin extensions play a
 * document-picker result back into the activity, using a generated PNG. Assertions read the
 * model's appearanceStore and the server's hub profile, so the tests check both the UI messages
 * and the state behind them.
 */
package com.lorvevik.launch

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import com.lorvevik.launch.data.AccountApi
import com.lorvevik.launch.data.HubProfileStatus
import com.lorvevik.launch.data.PreviewAccessory
import com.lorvevik.launch.data.SkinTint
import com.lorvevik.launch.data.User
import com.lorvevik.launch.ui.AccessoriesScreen
import java.io.File
import java.security.MessageDigest
import java.security.Security
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The wardrobe, its appearance settings, the local accessories and the hub profile, from their controls. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WardrobeScreenTest {
    /**
     * The name is the nanosecond clock modulo one million, so repeated runs against the same
     * server are unlikely to register the same nickname twice.
     */
    private val nick = "dolap${System.nanoTime() % 1_000_000}"

    /**
     * The key store stand-in is registered once per JVM, from the class loader of the first
     * sandbox that installs it; this graphics mode runs in another, so LauncherScreen installs
     * this sandbox's own here, and the others get theirs back afterwards.
     */
    @Before
    @After
    fun releaseKeyStore() {
        Security.removeProvider("AndroidKeyStore")
    }

    /** A verified account signed in at the next start; [before] prepares it and its files first. */
    private fun signedIn(before: (AccountApi, User) -> Unit = { _, _ -> }): LauncherScreen {
        // This first screen is used only for its API client; the screen the tests drive is the
        // second one, built at the return.
        val api = LauncherScreen().model.api
        runBlocking { api.register(nick, "$nick@mail.example", "gizli-Sifre1", "gizli-Sifre1") }
        openMailedLink("$nick@mail.example")
        // remember = true is what lets LauncherScreen(fresh = false) restore the session without
        // the login form; [before] runs after login but before that restart.
        before(api, runBlocking { api.login(nick, "gizli-Sifre1", remember = true) })
        return LauncherScreen(fresh = false).apply { waitUntil("the restored session") { shows("Gardrop") } }
    }

    /** The user picks a one-colour PNG of this size in the document picker the screen opened. */
    private fun LauncherScreen.pick(width: Int, height: Int) {
        val file = File(activity.get().cacheDir, "skin-$width.png")
        // An opaque one-colour image of the requested size; only its size changes between calls.
        file.outputStream().use { Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF336699.toInt()) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val shadow = shadowOf(activity.get())
        // The screen must already have launched an activity for result, since that intent is taken
        // from the queue and answered with RESULT_OK and the file's URI.
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        settle()
    }

    private fun LauncherScreen.addSkin() {
        click("Gardrop")
        waitUntil("the wardrobe") { shows("Skin ekle") }
        click("Skin ekle")
        pick(64, 64)
        // The preview label names the picked size, so it also confirms which image was accepted.
        waitUntil("the slot's preview") { shows("Önizleme · 64×64 PNG") }
    }

    @Test
    fun addsEquipsFavoritesTintsAndClearsASkin() {
        val screen = signedIn()
        screen.addSkin()
        // One slot filled out of 16 in this tab, as reported by the wardrobe header.
        assertTrue(screen.shows("1/16 dolu · 8 açık"))
        screen.click("Kuşan")
        screen.waitUntil("the equip") { screen.shows("Skin kuşanıldı.") }
        screen.click("Favorile")
        screen.waitUntil("the favorite") { screen.shows("Favoriye eklendi.") }
        screen.click("★ Favoriler")
        // With the favourites filter on, only the favourited first slot is listed.
        assertTrue(screen.shows("Normal 1") && !screen.shows("Normal 2"))
        screen.click("Görünüm ayarları")
        screen.click("Kırmızı")
        screen.waitUntil("the tint") { screen.shows("Skin rengi kaydedildi.") }
        screen.click("Kapat")
        // The tint chosen in the dialog must be stored in the appearance state, not only shown in
        // the dialog.
        assertEquals(SkinTint.RED, screen.model.appearanceStore.state.value!!.tint)
        screen.click("Temizle")
        screen.click("Yuvayı temizle")
        screen.waitUntil("the cleared slot") { screen.shows("Yuva boşaltıldı.") }
        assertTrue(screen.model.appearanceStore.wardrobe.value!!.slots!!.skins.isEmpty())
    }

    /** The accessories screen is reached from the collection screens, which are not in this build. */
    @Test
    fun previewsAndTogglesAnAccessory() {
        val screen = LauncherScreen()
        // No sign-in is needed: the screen is shown directly, and the accessory is stored only on
        // this device.
        screen.show { AccessoriesScreen() }
        screen.click("Gözlük")
        assertTrue(screen.shows("Önizleme · Bu cihazda"))
        screen.click("Kuşan")
        screen.waitUntil("the glasses") { screen.shows("Gözlük eklendi.") }
        val appearance = screen.model.appearanceStore.state.value!!
        assertEquals(setOf(PreviewAccessory.GLASSES), appearance.accessories)
        // Equipping the glasses must repaint this pixel of the composed skin with exactly this
        // colour.
        assertEquals(0xFF1B1B22.toInt(), appearance.skin.getPixel(40, 12))
        screen.click("Çıkar")
        screen.waitUntil("the removal") { screen.shows("Gözlük çıkarıldı.") }
        assertTrue(screen.model.appearanceStore.state.value!!.accessories.isEmpty())
    }

    /** The equipped skin reaches the server, comes back in the hub profile and is cleared there. */
    @Test
    fun publishesTheEquippedSkinWhichTheHubProfileShowsAfterTheNextStart() {
        val screen = signedIn { api, user ->
            // The hub knows the account once the game has joined with a game-login proof.
            runBlocking { api.gameLoginProof(user.id, "a".repeat(43) + ".${System.currentTimeMillis()}.$nick.1." + "0".repeat(64)) }
        }
        screen.addSkin()
        screen.click("Kuşan")
        // Polls the server rather than the UI: equipping has to upload the skin until the hub
        // profile reports a skin URL.
        screen.waitUntil("the published skin") { runBlocking { screen.model.api.hubProfile(null) }.skinUrl != null }

        val restarted = LauncherScreen(fresh = false)
        restarted.waitUntil("the hub profile") { restarted.model.state.value.hubProfile?.skin != null }
        val hub = restarted.model.state.value.hubProfile!!
        // The profile's status and rank are compared as a pair, so a failure shows both values.
        assertEquals(HubProfileStatus.READY to "Oyuncu", hub.status to hub.rank)
        restarted.waitUntil("the restored wardrobe") { restarted.model.appearanceStore.wardrobe.value?.slots?.equipped != null }
        // Bitmap.sameAs compares size, config and pixels, so the hub's skin must equal the
        // restored equipped skin exactly.
        assertTrue(hub.skin!!.sameAs(restarted.model.appearanceStore.wardrobe.value!!.appearance.clientSkin))
        restarted.click("Gardrop")
        restarted.click("Normal 1")
        restarted.click("Çıkar")
        restarted.waitUntil("the cleared skin") { runBlocking { restarted.model.api.hubProfile(null) }.skinUrl == null }
        // After the server clears the skin, the local pending-clear flag must drop to false, once
        // the clear is acknowledged.
        restarted.waitUntil("the acknowledged clear") { restarted.model.appearanceStore.wardrobe.value?.slots?.pendingSkinClear == false }
    }

    @Test
    fun retriesAFailedLoadAndRefusesLockedSlotsAndAWrongSizePng() {
        val screen = signedIn { _, user ->
            val folder = MessageDigest.getInstance("SHA-256").digest("account:${user.id}".toByteArray()).joinToString("") { "%02x".format(it) }
            // A lone "{" is not valid JSON, so the first load of slots.json fails.
            File(RuntimeEnvironment.getApplication().filesDir, "appearance/wardrobe/$folder/slots.json").apply { parentFile!!.mkdirs() }.writeText("{")
        }
        screen.click("Gardrop")
        screen.waitUntil("the read error") { screen.shows("Gardırop kayıtları okunamadı.") }
        screen.click("Tekrar dene")
        // A retry with the broken file still there fails again, now with the save error.
        screen.waitUntil("the refusal") { screen.shows("Görünüm kaydedilemedi. Dosyayı ve cihaz depolamasını kontrol et.") }
        // Removing the whole wardrobe folder lets the next retry start from an empty wardrobe.
        RuntimeEnvironment.getApplication().filesDir.resolve("appearance/wardrobe").deleteRecursively()
        screen.click("Tekrar dene")
        screen.waitUntil("the wardrobe") { screen.shows("Gardırop yüklendi.") }
        screen.click("HD")
        // The HD tab is locked here: nothing filled or open, and no add button.
        assertTrue(screen.shows("0/16 dolu · 0 açık") && screen.shows("Kilitli") && !screen.shows("Skin ekle"))
        screen.click("Normal")
        screen.click("Skin ekle")
        screen.pick(32, 32)
        // A 32×32 image is refused with the list of accepted sizes, and no slot is written.
        screen.waitUntil("the refusal") { screen.shows("Skin 64×32, 64×64, 128×128 veya 256×256 PNG olmalı.") }
        assertTrue(screen.model.appearanceStore.wardrobe.value!!.slots!!.skins.isEmpty())
        // An old-format skin shows in its tile and the preview.
        screen.click("Skin ekle")
        screen.pick(64, 32)
        screen.waitUntil("the slot's preview") { screen.shows("Önizleme · 64×32 PNG") }
    }
}
