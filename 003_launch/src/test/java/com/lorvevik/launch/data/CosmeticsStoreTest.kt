/*
 * Checks progression and the cosmetics shop against StubServer with fresh accounts. Some of those
 * accounts have joined the Hub through a game-login proof. Levels, rewards and coins appear only
 * once the player has joined. Purchases, claims and equips are checked for success, for a repeated
 * purchase and for each refusal code. Errors are compared as "status code" strings built by
 * failure().
 */
package com.lorvevik.launch.data

import com.lorvevik.launch.openMailedLink
import com.lorvevik.stubs.keystore.AndroidKeyStoreProvider
import com.lorvevik.stubs.server.StubServer
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CosmeticsStoreTest {
    private val api by lazy { AccountApi.get(RuntimeEnvironment.getApplication()) }

    @Before
    fun start() {
        StubServer.start()
        AndroidKeyStoreProvider.install()
    }

    /** The Hub's challenge for this player now, answered by the launcher when the player joins. */
    private suspend fun joinHub(user: User) =
        api.gameLoginProof(user.id, "${"c".repeat(43)}.${System.currentTimeMillis()}.${user.nickname.lowercase()}.1.${"0".repeat(64)}")

    /** A new verified account, signed in; its player has joined the Hub once when [joined]. */
    private suspend fun signIn(joined: Boolean): User {
        val nickname = "p" + UUID.randomUUID().toString().take(8)
        api.register(nickname, "$nickname@example.com", "password1", "password1")
        openMailedLink("$nickname@example.com")
        // The account is verified before login, so login cannot fail for an unverified email.
        return api.login(nickname, "password1", remember = false).also { if (joined) joinHub(it) }
    }

    /**
     * A call that succeeds yields null, and the cast then throws, so the test fails instead of
     * reporting a string.
     */
    private suspend fun failure(call: suspend () -> Any) =
        (runCatching { call() }.exceptionOrNull() as ApiFailure).let { "${it.status} ${it.code}" }

    @Test
    fun reachingALevelGrantsItsCoinsAndRewards() = runBlocking {
        val user = signIn(joined = false)
        val levels = ProgressionApi(api, user.id)
        assertEquals(1, levels.heartbeat("run", 0).level)
        // This second heartbeat is refused with 409 FOREGROUND_RESET.
        assertEquals("409 FOREGROUND_RESET", failure { levels.heartbeat("run", 2) })
        // Before joining the Hub, the account owns no rewards.
        assertEquals(emptyList<OwnedReward>(), api.ownedRewards(user.id))

        joinHub(user)
        val reached = levels.load()
        // Once the player has joined, loading shows level 2 with 100 XP, the first_server task
        // completed, its reward owned and 100 coins.
        assertEquals(listOf(2, 100), listOf(reached.level, reached.xp))
        assertEquals(listOf("first_server"), reached.tasks.filter { it.completed }.map { it.id })
        assertEquals(listOf("Liman Denizcisi"), api.ownedRewards(user.id).map { it.name })
        assertEquals(100L, api.me().coins)
    }

    @Test
    fun buysClaimsAndEquipsWithTheServersCoins() = runBlocking {
        val user = signIn(joined = true)
        val store = CosmeticsApi(api, user.id)
        val tail = store.load().items.single { it.id == "tail_comet" }
        val purchase = CosmeticsPurchase(tail.id, tail.priceCoins)
        // The joined account holds 100 coins, so the balance drops by exactly the item's price.
        assertEquals(100L - tail.priceCoins, store.purchase(purchase).coins)
        // The same request again (its answer was lost) charges nothing.
        assertTrue(store.purchase(purchase).items.single { it.id == tail.id }.owned)
        assertEquals(tail.id, store.equip(CosmeticsCategory.TAILS, tail.id).equipped[CosmeticsCategory.TAILS])
        assertTrue(store.claim("animation_wave").items.single { it.id == "animation_wave" }.owned)
        // Equipment made in the shop is also returned by the appearance equipment endpoint.
        assertEquals(tail.id, api.appearanceEquipment(user.id)[CosmeticsCategory.TAILS])
    }

    @Test
    fun refusesTooFewCoinsAChangedPriceAnItemNotOwnedAndAClaimOfAPricedItem() = runBlocking {
        // The player has not joined, so the account has no coins to spend.
        val store = CosmeticsApi(api, signIn(joined = false).id)
        val cape = store.load().items.single { it.id == "cape_midnight" }
        assertEquals("409 INSUFFICIENT_COINS", failure { store.purchase(CosmeticsPurchase(cape.id, cape.priceCoins)) })
        // Offering one coin less than the listed price is refused as a price change rather than as
        // a lack of coins.
        assertEquals("409 PRICE_CHANGED", failure { store.purchase(CosmeticsPurchase(cape.id, cape.priceCoins - 1)) })
        assertEquals("403 NOT_OWNED", failure { store.equip(CosmeticsCategory.CAPES, cape.id) })
        assertEquals("409 NOT_CLAIMABLE", failure { store.claim(cape.id) })
    }
}
