/*
 * Uploads the equipped skin for one account as a PNG to the account API, with a mutex so calls run
 * one at a time. It reads wardrobe state from the store and returns without uploading if the API
 * has no appearance origin, the state is for another account, or there is nothing equipped and no
 * clear pending. It hashes the bytes to skip repeat uploads. A pending clear is acknowledged only
 * after the upload.
 */
package com.lorvevik.launch.data

import android.graphics.Bitmap
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class WardrobeAppearanceSync(
    private val store: AppearanceStore,
    private val api: AccountApi,
) {
    private val lock = Mutex()
    /**
     * Holds the last uploaded user ID and the SHA-256 of its PNG, where a null digest records a
     * clear. The whole field is null before the first upload.
     */
    private var published: Pair<String, List<Byte>?>? = null

    suspend fun publish(userId: String, rankVerified: Boolean) = withContext(Dispatchers.IO) {
        lock.withLock {
            if (api.appearanceOrigin == null) return@withContext
            val state = store.wardrobe.value?.takeIf { it.account.key == "account:$userId" } ?: return@withContext
            val slots = state.slots ?: return@withContext
            if (state.unavailableSkin || slots.equipped == null && !slots.pendingSkinClear) return@withContext
            val slot = slots.equippedFor(state.account.tier)
            // If a skin is equipped but no slot fits the tier, publishing goes ahead only when
            // rankVerified is true, and then bytes is null, which clears the skin.
            if (slots.equipped != null && slot == null && !rankVerified) return@withContext
            val bytes = if (slot == null) null else state.appearance.takeIf { it.hasImportedSkin }?.clientSkin?.let { skin ->
                ByteArrayOutputStream().use {
                    if (!skin.compress(Bitmap.CompressFormat.PNG, 100, it)) throw IOException("Oyun görünümü kodlanamadı.")
                    it.toByteArray()
                }
            }
            // Skip re-publishing an unchanged skin unless a clear is pending.
            val signature = bytes?.let { MessageDigest.getInstance("SHA-256").digest(it).toList() }
            val next = userId to signature
            // A pending clear always forces an upload, even when the pair matches.
            if (slots.pendingSkinClear || published != next) {
                api.publishAppearanceSkin(userId, bytes)
                published = next
            }
            // This step is reached only if the upload did not throw, so a failed upload leaves the
            // clear pending.
            if (slots.pendingSkinClear) store.acknowledgeWardrobeSkinClear(state.account, slots)
        }
    }
}
