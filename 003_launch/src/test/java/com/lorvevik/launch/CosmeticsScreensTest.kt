/*
 * Exercises the cosmetics store, collection, rewards and levels screens against a real account.
 * Each test registers a new nickname through model.api, confirms it by the mailed link, and signs
 * in through the login form. When asked, it also sends a Hub join proof, which takes the account
 * to level 2 with 100 coins. Assertions read both the text on screen and the server's own records
 * through model.api, such as the item worn in each category. Some tests switch on reduced motion
 * first, because an endlessly animated preview keeps Robolectric's frames from settling.
 */
package com.lorvevik.launch

import com.lorvevik.launch.data.CosmeticsApi
import com.lorvevik.launch.data.CosmeticsCategory
import com.lorvevik.launch.data.CosmeticsPurchase
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The cosmetics, collection, rewards and levels jobs, driven from the shell's controls. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp")
class CosmeticsScreensTest {
    /**
     * Drawn from the clock once per test instance, giving "kozmetik" plus up to six digits, so
     * each test registers a nickname unlikely to clash with earlier runs.
     */
    private val nick = "kozmetik${System.nanoTime() % 1_000_000}"

    /** The player joins the Hub: the launcher answers the Hub's challenge, as in the game. */
    private fun LauncherScreen.joinHub() = runBlocking {
        // Needs a signed-in user; the !! fails the test when none is present.
        val user = model.state.value.user!!
        // The challenge carries the current time and the lowercased nickname. The tests treat
        // calling gameLoginProof with it as the player joining the Hub.
        model.api.gameLoginProof(user.id, "${"c".repeat(43)}.${System.currentTimeMillis()}.${user.nickname.lowercase()}.1.${"0".repeat(64)}")
    }

    /** A new verified account signed in from the form; when [joined], level 2 with its 100 coins. */
    private fun signedIn(joined: Boolean = true) = LauncherScreen().apply {
        // Registers with a matching password confirmation. The account is then verified through
        // the mailed link before the form sign-in.
        runBlocking { model.api.register(nick, "$nick@mail.example", "gizli-Sifre1", "gizli-Sifre1") }
        openMailedLink("$nick@mail.example")
        type("Oyuncu adı veya e-posta", nick)
        type("Şifre", "gizli-Sifre1")
        click("Giriş yap")
        waitUntil("the shell") { model.state.value.user != null }
        if (joined) {
            joinHub()
            // The balance is fetched explicitly after the join, and the wait then requires exactly
            // 100 coins.
            model.refreshCosmeticBalance()
            waitUntil("the coins") { model.state.value.user?.coins == 100L }
        }
    }

    private fun LauncherScreen.openCosmetics() {
        click("Kozmetik")
        waitUntil("the store's items") { shows("Ücretsiz") }
    }

    /**
     * Reads the server's equipment record rather than the screen. It returns the item id worn in
     * that category, or null when nothing is worn.
     */
    private fun LauncherScreen.worn(category: CosmeticsCategory) =
        runBlocking { model.api.appearanceEquipment(model.state.value.user!!.id)[category] }

    @Test
    fun previewsFavoritesAndFiltersTheCollection() {
        val screen = signedIn(joined = false)
        // With reduced motion the wave stays still: animating without end, it never lets Robolectric's frames settle.
        screen.click("Ayarlar")
        screen.click("Cihaz")
        screen.click("Hareketleri azalt")
        screen.openCosmetics()
        screen.click("El Sallama")
        assertTrue(screen.shows("Önizleme · Ücretsiz"))
        screen.click("Kuyruklu Yıldız")
        assertTrue(screen.shows("Önizleme · 100 coin"))
        // The favourites filter is toggled by the same control, so it is clicked again to turn it
        // off before the owned filter is tried.
        screen.click("Favorile")
        screen.click("Favoriler")
        assertTrue(screen.shows("Kuyruklu Yıldız") && !screen.shows("Ametist Tilki"))
        screen.click("Favoriler")
        // Nothing has been claimed or bought yet, so the owned filter matches no item.
        screen.click("Sahip olunanlar")
        assertTrue(screen.shows("Bu filtrelerle eşleşen kozmetik yok."))
        screen.click("Sahip olunanlar")
        screen.click("Pelerinler")
        assertTrue(screen.shows("Gece Yarısı Pelerini") && !screen.shows("Ametist Tilki"))
    }

    @Test
    fun buysWithCoinsAfterAConfirmClaimsEquipsAndUnequips() {
        val screen = signedIn()
        screen.openCosmetics()
        screen.click("Kuyruklu Yıldız")
        // The first "Satın al" opens a confirmation naming the price; the second, in that dialog,
        // commits the purchase.
        screen.click("Satın al")
        assertTrue(screen.shows("Koleksiyonuna eklemek için 100 coin harcansın mı?"))
        screen.click("Satın al")
        screen.waitUntil("the purchase") { screen.shows("Kozmetik envanterine eklendi.") }
        // The 100 coins are spent on the 100-coin tail, so the model's balance must reach 0.
        screen.waitUntil("the balance in the top bar") { screen.model.state.value.user?.coins == 0L }
        screen.click("Kuşan")
        screen.waitUntil("the tail worn") { screen.shows("Çıkar") }
        assertEquals("tail_comet", screen.worn(CosmeticsCategory.TAILS))
        screen.click("Çıkar")
        screen.waitUntil("the tail taken off") { screen.shows("Kuşanılan görünüm") }
        assertEquals(null, screen.worn(CosmeticsCategory.TAILS))
        // The wave animates the preview without end, and Robolectric's frames then never settle.
        screen.model.reducedMotion(true)
        screen.click("Coin mağazasını aç")
        screen.click("El Sallama")
        screen.click("Ücretsiz al")
        screen.waitUntil("the claim") { screen.shows("Koleksiyonuna eklendi.") }
    }

    @Test
    fun offersNoPurchaseOverTheBalanceAndShowsAPurchaseTheServerRefuses() {
        val screen = signedIn()
        screen.openCosmetics()
        screen.click("Alacakaranlık Kanatları")
        // The wings cost more than the 100 coins held, so the screen marks them as over the
        // balance.
        assertTrue(screen.shows("Bakiye yetersiz"))
        // Bought meanwhile on another device: this screen still offers it.
        runBlocking { CosmeticsApi(screen.model.api, screen.model.state.value.user!!.id).purchase(CosmeticsPurchase("tail_comet", 100)) }
        screen.click("Kuyruklu Yıldız")
        screen.click("Satın al")
        screen.click("Satın al")
        // The server refuses the duplicate, and the screen shows the refusal. Retrying reloads the
        // collection, which now shows the tail as owned.
        screen.waitUntil("the refusal") { screen.shows("Bu kozmetik zaten koleksiyonunda.") }
        screen.click("Yeniden dene")
        screen.waitUntil("the reloaded collection") { screen.shows("Envanterinde") }
    }

    @Test
    fun listsEarnedRewardsInTheInventoryAndOpensTheServerShop() {
        val screen = signedIn()
        screen.click("Envanter")
        screen.click("Gardırop")
        screen.click("Ödül skinleri")
        screen.waitUntil("the earned skin") { screen.shows("Liman Denizcisi") }
        screen.click("Coin mağazasını aç")
        screen.click("Sunucu mağazası")
        // The first click starts an intent for the server shop's URL. Robolectric only records it,
        // so its data can be checked.
        assertEquals("https://shop.example/magaza", shadowOf(screen.activity.get()).nextStartedActivity.dataString)
        // A device with no browser.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        screen.click("Sunucu mağazası")
        assertTrue(screen.shows("Sunucu mağazasını açacak tarayıcı bulunamadı."))
    }

    @Test
    fun showsLevelsThatTheShellsHeartbeatKeepsCurrent() {
        val screen = signedIn(joined = false)
        screen.click("Ödüller")
        // Before any join the account is at level 1 with no XP, and the first-server quest is
        // still in progress.
        screen.waitUntil("the levels") { screen.shows("Seviye 1 · 0 XP") }
        assertTrue(screen.shows("İlk sunucu · +100 XP · Devam ediyor"))
        assertTrue(screen.shows("Bugünkü XP süre sınırı · Launcher 0 dk / 1 sa 0 dk · Oyun 0 dk / 2 sa 0 dk"))
        // Back in the launcher after a game: the heartbeat brings the level the Hub's join reached.
        screen.activity.pause()
        screen.joinHub()
        screen.activity.resume()
        screen.waitUntil("the heartbeat's level") { screen.shows("Seviye 2 · 100 XP") }
        assertTrue(screen.shows("İlk sunucu · +100 XP · Tamamlandı"))
        screen.click("Yenile")
        // Waiting for the "Yenile" label as well as level 2 checks that the refresh has finished
        // and kept the level.
        screen.waitUntil("the refresh") { screen.shows("Yenile") && screen.shows("Seviye 2 · 100 XP") }
    }
}
