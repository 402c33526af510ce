/*
 * Exercises the appearance store's wardrobe under Robolectric. Skins are written as real PNG files
 * in the cache folder, then imported into slots of an account that was bound first, and equipped.
 * The tests check the sizes an HD skin takes in each preview mode, and the refusals for an
 * oversized file and for slots the tier does not open. A last test uses the stub server to show
 * that a skin clear the server refuses stays pending.
 */
package com.lorvevik.launch.data

import android.graphics.Bitmap
import android.net.Uri
import com.lorvevik.launch.openMailedLink
import com.lorvevik.stubs.keystore.AndroidKeyStoreProvider
import com.lorvevik.stubs.server.StubServer
import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.ConscryptMode
import org.robolectric.annotation.GraphicsMode

/**
 * Native graphics gives real pixel data that compresses to an actual PNG file, so the store can
 * decode the test skins and read their sizes.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@ConscryptMode(ConscryptMode.Mode.OFF)
class WardrobeTest {
    private val context = RuntimeEnvironment.getApplication()
    private lateinit var store: AppearanceStore

    /** Each test gets its own application, so the store singleton is built again for it. */
    @Before
    fun newStore() {
        // Nulling the private static field by reflection makes the get that follows build a new
        // store rather than return the earlier one.
        AppearanceStore::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        store = AppearanceStore.get(context)
    }

    /** A one-colour PNG file, as the picker hands it over. */
    private fun skin(width: Int, height: Int): Uri {
        val file = File.createTempFile("skin", ".png", context.cacheDir)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF336699.toInt()) }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Uri.fromFile(file)
    }

    /** A VIP's HD skin previews at full size, or at the game's 64 pixels in the normal mode. */
    @Test
    fun previewsAnHdSkinInEitherMode() = runBlocking {
        val account = WardrobeAccount("local:steve", WardrobeTier.VIP)
        val slot = WardrobeSlot(WardrobeKind.HD, 1)
        store.bindWardrobe(account)
        store.importWardrobeSkin(account, slot, skin(128, 128))
        store.equipWardrobeSkin(account, slot)
        val equipped = store.wardrobe.value!!.appearance
        // A 128-pixel import is equipped at 128 for the preview and 64 for the client copy, and
        // 128 is kept as the HD source size. The normal mode then shows 64.
        assertEquals(listOf(128, 64, 128), listOf(equipped.skin.width, equipped.clientSkin.width, equipped.hdSourceSize))
        store.setPreviewMode(SkinPreviewMode.NORMAL, account)
        assertEquals(64, store.wardrobe.value!!.appearance.skin.width)
    }

    @Test
    fun refusesATooLargeFileAndSlotsAboveTheTier() = runBlocking {
        val account = WardrobeAccount("local:alex", WardrobeTier.STANDARD)
        store.bindWardrobe(account)
        // One byte over MAX_SKIN_PNG_BYTES and all zeros, so not a PNG at all. Because the size
        // message is expected, the size is refused before any decode could fail.
        val large = File(context.cacheDir, "large.png").apply { writeBytes(ByteArray(MAX_SKIN_PNG_BYTES + 1)) }
        // There are three imports that must fail: the oversized file into an open slot, a valid
        // skin into normal slot 9, and a valid HD skin into HD slot 1.
        listOf(
            Triple(WardrobeKind.NORMAL to 1, Uri.fromFile(large), "çok büyük"),
            Triple(WardrobeKind.NORMAL to 9, skin(64, 64), "kilitli"),
            Triple(WardrobeKind.HD to 1, skin(128, 128), "kilitli"),
        ).forEach { (slot, uri, message) ->
            val error = assertThrows(InvalidSkinException::class.java) {
                runBlocking { store.importWardrobeSkin(account, WardrobeSlot(slot.first, slot.second), uri) }
            }
            assertTrue(error.message, message in error.message!!)
        }
        assertTrue(store.wardrobe.value!!.slots!!.skins.isEmpty())
    }

    /** A clear the server refuses stays pending, to be published again. */
    @Test
    fun keepsARefusedClearPending() = runBlocking {
        StubServer.start()
        AndroidKeyStoreProvider.install()
        val api = AccountApi.get(context)
        val http = OkHttpClient()
        // The name is w followed by up to eight digits from nanoTime, so repeated runs against the
        // same server register new accounts.
        val nickname = "w${System.nanoTime() % 100_000_000}"
        val email = "$nickname@example.org"
        api.register(nickname, email, "password1", "password1")
        openMailedLink(email)
        val user = api.login(nickname, "password1", remember = false)
        val account = WardrobeAccount.from(user, null, null)!!
        val slot = WardrobeSlot(WardrobeKind.NORMAL, 1)
        val sync = WardrobeAppearanceSync(store, api)
        store.bindWardrobe(account)
        store.importWardrobeSkin(account, slot, skin(64, 64))
        store.equipWardrobeSkin(account, slot)
        // A password reset elsewhere ends the session, so the server refuses the clear.
        store.equipWardrobeSkin(account, null)
        // The reset uses the mailed token and posts the new password directly, outside the api
        // object, so the session the api holds is ended without its knowledge.
        api.requestPasswordReset(email)
        val token = StubServer.latestLink(email)!!.substringAfter("token=")
        val reset = FormBody.Builder().add("token", token).add("password", "password2").build()
        http.newCall(Request.Builder().url("https://account.example/reset").post(reset).build()).execute().close()
        assertThrows(ApiFailure::class.java) { runBlocking { sync.publish(user.id, rankVerified = false) } }
        assertTrue(store.wardrobe.value!!.slots!!.pendingSkinClear)
    }
}
