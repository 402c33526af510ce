/*
 * Holds the launcher's local skin appearance: saved preview options (accessories, tint, preview
 * mode) plus an optional skin imported from the per-account wardrobe, rendered into a
 * LocalAppearance that is published through a StateFlow. Every public operation moves to
 * Dispatchers.IO and runs under one Mutex. Inside the lock, readSelection rebuilds the options
 * from a small text file, changes pass through update or changeWardrobe, and publishSelection
 * renders the result and caches it. A second flow tracks the bound wardrobe account, its slots and
 * the appearance rendered for them. The companion exposes the singleton and writes the PNG files
 * the game reads from its config directory.
 */
package com.lorvevik.launch.data

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.nio.file.Files
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import net.kdt.pojavlaunch.JozzEngineBridge

internal class AppearanceStore private constructor(private val context: Context) {
    /**
     * A null imported bitmap makes render fall back to the bundled default skin.
     */
    private data class Selection(
        val imported: Bitmap?,
        val options: Options,
    )
    private data class Options(
        val accessories: Set<PreviewAccessory>,
        val tint: SkinTint?,
        val previewMode: SkinPreviewMode,
    )
    private val wardrobeStore = WardrobeSlotsStore(context.filesDir.resolve("appearance"))
    private val currentWardrobe = MutableStateFlow<WardrobeSessionState?>(null)
    internal val wardrobe: StateFlow<WardrobeSessionState?> = currentWardrobe.asStateFlow()
    private val optionsFile = context.filesDir.resolve("appearance/accessories.txt")
    /**
     * Decoded once, on the first render that has no imported skin, and then reused.
     */
    private val defaultSkin: Bitmap by lazy {
        context.assets.open("jozz-default-skin.png").use { decodeSkin(it.readSkinPng()) }
    }
    private val mutex = Mutex()
    private val current = MutableStateFlow<LocalAppearance?>(null)
    /**
     * Last selection passed to publishSelection. Callers fall back to readSelection while it is
     * null, and that fallback always has imported = null.
     */
    private var selection: Selection? = null
    internal val state: StateFlow<LocalAppearance?> = current.asStateFlow()
    /**
     * Publishes only on the first call. Later calls leave the existing appearance alone once
     * current is set.
     */
    internal suspend fun load() = withContext(Dispatchers.IO) { mutex.withLock {
        if (current.value == null) publishSelection(readSelection())
    } }
    internal suspend fun bindWardrobe(account: WardrobeAccount?) = withContext(Dispatchers.IO) { mutex.withLock {
        bindWardrobeLocked(account)
    } }
    internal suspend fun retryWardrobe(account: WardrobeAccount) = withContext(Dispatchers.IO) { mutex.withLock {
        // Refuses the retry if another account was bound meanwhile. After rebinding it throws
        // again if the slots still could not be loaded.
        if (currentWardrobe.value?.account != account) throw InvalidSkinException("Gardırop profili değişti.")
        bindWardrobeLocked(account)
        if (currentWardrobe.value?.slots == null) throw IOException("Gardırop kayıtları okunamadı.")
    } }
    private fun bindWardrobeLocked(account: WardrobeAccount?) {
        val active = currentWardrobe.value
        // Same account with loaded slots is a no-op. A session whose slots are null falls through,
        // so a bind after a failed load tries the load again.
        if (account != null && active?.account == account && active.slots != null) return
        // Unbinding when no session exists and an appearance is already shown keeps that
        // appearance.
        if (account == null && active == null && current.value != null) return
        // Both flows are cleared before reloading so observers never pair the new account with the
        // old appearance.
        currentWardrobe.value = null
        current.value = null
        val base = readSelection()
        if (account == null) {
            publishSelection(base)
            return
        }
        val slots = try {
            wardrobeStore.load(account)
        } catch (e: IOException) {
            currentWardrobe.value = WardrobeSessionState(account, null, publishSelection(base))
            return
        }
        val equipped = slots.equippedFor(account.tier)
        val imported = readEquippedSkin(account, slots)
        val appearance = publishSelection(base.copy(imported = imported))
        currentWardrobe.value = WardrobeSessionState(
            account = account,
            slots = slots,
            appearance = appearance,
            unavailableSkin = equipped != null && imported == null,
        )
    }
    private fun readEquippedSkin(account: WardrobeAccount, slots: WardrobeSlots): Bitmap? = try {
        wardrobeStore.equippedSkin(account, slots)?.let(::decodeSkin)
    } catch (e: IOException) {
        null
    }
    internal suspend fun importWardrobeSkin(
        account: WardrobeAccount,
        slot: WardrobeSlot,
        uri: Uri,
    ) = changeWardrobe(account) {
        val png = context.contentResolver.openInputStream(uri)?.use { it.readSkinPng() }
            ?: throw IOException("Seçilen dosya açılamadı.")
        // The bitmap is decoded only to validate the PNG and is recycled at once. Invalid input
        // throws before anything is stored.
        decodeSkin(png).recycle()
        wardrobeStore.import(account, it, slot, png)
    }
    internal suspend fun equipWardrobeSkin(account: WardrobeAccount, slot: WardrobeSlot?) =
        withContext(Dispatchers.IO) { mutex.withLock {
            val session = requireWardrobe(account)
            val slots = checkNotNull(session.slots)
            // The slot skin is decoded before equip, so an unreadable slot fails without changing
            // the equipped state. A null slot unequips and restores the default skin.
            val imported = slot?.let { decodeSkin(wardrobeStore.readSkin(account, slots, it)) }
            val next = wardrobeStore.equip(account, slots, slot)
            val appearance = publishSelection((selection ?: readSelection()).copy(imported = imported))
            currentWardrobe.value = WardrobeSessionState(account, next, appearance)
        } }
    internal suspend fun favoriteWardrobeSkin(account: WardrobeAccount, slot: WardrobeSlot) =
        changeWardrobe(account) { wardrobeStore.toggleFavorite(account, it, slot) }
    internal suspend fun acknowledgeWardrobeSkinClear(
        account: WardrobeAccount,
        submitted: WardrobeSlots,
    ) = withContext(Dispatchers.IO) { mutex.withLock {
        val session = currentWardrobe.value ?: return@withLock
        // Ignored unless the same account is bound, the caller's slots snapshot is still current
        // and a skin clear is still pending.
        if (session.account != account || session.slots != submitted
            || !submitted.pendingSkinClear
        ) return@withLock
        currentWardrobe.value = session.copy(
            slots = wardrobeStore.acknowledgeSkinClear(account, submitted),
        )
    } }
    internal suspend fun removeWardrobeSkin(account: WardrobeAccount, slot: WardrobeSlot) =
        withContext(Dispatchers.IO) { mutex.withLock {
            val session = requireWardrobe(account)
            val slots = checkNotNull(session.slots)
            val next = wardrobeStore.remove(account, slots, slot)
            // Checked against the slots before removal. Removing the equipped skin reverts to the
            // default skin and clears unavailableSkin. Otherwise the appearance is kept.
            val reset = slots.equipped == slot
            val appearance = if (reset) publishSelection((selection ?: readSelection())
                    .copy(imported = null)) else session.appearance
            currentWardrobe.value = session.copy(
                slots = next,
                appearance = appearance,
                unavailableSkin = session.unavailableSkin && !reset,
            )
        } }
    internal suspend fun previewWardrobeSkin(
        account: WardrobeAccount,
        slot: WardrobeSlot,
        useCurrentOptions: Boolean = false,
    ): Bitmap = withContext(Dispatchers.IO) { mutex.withLock {
        val slots = checkNotNull(requireWardrobe(account).slots)
        val imported = decodeSkin(wardrobeStore.readSkin(account, slots, slot))
        // Without current options this returns the raw slot skin. With them, the skin is rendered
        // with the saved tint, accessories and mode, and the preview-size bitmap is returned.
        if (!useCurrentOptions) imported else {
            render((selection ?: readSelection()).copy(imported = imported)).skin
        }
    } }
    internal suspend fun previewAccessory(accessory: PreviewAccessory): Bitmap =
        withContext(Dispatchers.IO) { mutex.withLock {
            val base = selection ?: readSelection()
            // The accessory is added only for this render. Nothing is saved or published.
            val options = base.options.copy(accessories = base.options.accessories + accessory)
            render(base.copy(options = options)).skin
        } }
    private suspend fun changeWardrobe(
        account: WardrobeAccount,
        change: (WardrobeSlots) -> WardrobeSlots,
    ) = withContext(Dispatchers.IO) { mutex.withLock {
        val session = requireWardrobe(account)
        val slots = checkNotNull(session.slots)
        // Only the slots change. The published appearance stays as it was.
        currentWardrobe.value = session.copy(slots = change(slots))
    } }
    private fun requireWardrobe(account: WardrobeAccount): WardrobeSessionState =
        currentWardrobe.value?.takeIf { it.account == account && it.slots != null }
            ?: throw InvalidSkinException("Gardırop profili değişti. Yuvayı yeniden seç.")
    /**
     * render runs before the assignments, so if it throws, neither selection nor current changes.
     */
    private fun publishSelection(saved: Selection): LocalAppearance {
        val appearance = render(saved)
        selection = saved
        current.value = appearance
        return appearance
    }
    /**
     * The account only guards that the same wardrobe session is still bound. It is not stored.
     */
    internal suspend fun setTint(tint: SkinTint?, wardrobeAccount: WardrobeAccount? = null) = update(wardrobeAccount) {
        it.copy(options = it.options.copy(tint = tint))
    }
    internal suspend fun setPreviewMode(
        mode: SkinPreviewMode,
        wardrobeAccount: WardrobeAccount? = null,
    ) = update(wardrobeAccount) { it.copy(options = it.options.copy(previewMode = mode)) }
    internal suspend fun toggleAccessory(accessory: PreviewAccessory) = update {
        // For example, with {A} saved, toggling A gives {} and toggling B gives {A, B}.
        val accessories = if (accessory in it.options.accessories) it.options.accessories - accessory
            else it.options.accessories + accessory
        it.copy(options = it.options.copy(accessories = accessories))
    }
    private suspend fun update(
        wardrobeAccount: WardrobeAccount? = null,
        change: (Selection) -> Selection,
    ) = withContext(Dispatchers.IO) { mutex.withLock {
        // Throws InvalidSkinException before any change when the given wardrobe session is no
        // longer bound.
        wardrobeAccount?.let(::requireWardrobe)
        val before = selection ?: readSelection()
        val next = change(before)
        // Only the options are persisted. The imported skin stays in the wardrobe store.
        saveOptions(before.options, next.options)
        val appearance = publishSelection(next)
        // Keeps the session's appearance copy in step when a session exists.
        currentWardrobe.value = currentWardrobe.value?.copy(appearance = appearance)
    } }
    // The options file holds one accessory name per line, plus optional TINT= and PREVIEW=NORMAL lines.
    private fun readSelection(): Selection {
        val lines = try {
            // A missing or unreadable file gives an empty list, which means no accessories, no
            // tint and HD mode. Only exact line matches count, and unknown lines are ignored.
            FileInputStream(optionsFile).use { it.readBounded(128) }.toString(Charsets.US_ASCII).lines()
        } catch (e: IOException) {
            emptyList()
        }
        return Selection(
            imported = null,
            options = Options(
                accessories = PreviewAccessory.entries.filter { it.name in lines }.toSet(),
                tint = SkinTint.entries.firstOrNull { "TINT=${it.name}" in lines },
                previewMode = if ("PREVIEW=NORMAL" in lines) SkinPreviewMode.NORMAL else SkinPreviewMode.HD,
            ),
        )
    }
    private fun saveOptions(before: Options, options: Options) {
        // Unchanged options skip the disk write entirely.
        if (before == options) return
        val lines = options.accessories.map { it.name }.toMutableList()
        options.tint?.let { lines += "TINT=${it.name}" }
        // HD is the default when the line is absent, so only NORMAL is written.
        if (options.previewMode == SkinPreviewMode.NORMAL) lines += "PREVIEW=NORMAL"
        val bytes = lines.joinToString("\n").toByteArray(Charsets.US_ASCII)
        optionsFile.writeAtomically { it.write(bytes) }
    }
    // Skins wider than 64 px are downsampled for the client; HD preview keeps the full-size pixels.
    private fun render(saved: Selection): LocalAppearance {
        val base = saved.imported ?: defaultSkin
        val options = saved.options
        val accessories = options.accessories
        val tint = options.tint
        val previewMode = options.previewMode
        // A 128 px skin in HD mode renders at 128 px while the client copy is downsampled to 64
        // px. A 64 px skin forces NORMAL, and both outputs are the same bitmap.
        val canUpgrade = base.width > 64
        val mode = if (canUpgrade) previewMode else SkinPreviewMode.NORMAL
        // Pixels are copied only when a tint or accessory applies. Otherwise the base bitmap is
        // reused as is.
        val edited = if (tint != null || accessories.isNotEmpty()) skinPixels(base).also { pixels ->
            tint?.let { tintValue -> tintSkinPixels(pixels, tintValue) }
            drawAccessories(pixels, accessories, base.width)
        } else null
        val clientBase = if (canUpgrade) skinBitmap(
            (edited ?: skinPixels(base)).downsampleSkinPixels(base.width), 64
        ) else edited?.let { skinBitmap(it, base.width) } ?: base
        val renderBase = if (mode == SkinPreviewMode.HD) {
            edited?.let { skinBitmap(it, base.width) } ?: base
        } else clientBase
        return LocalAppearance(renderBase, clientBase, saved.imported != null, accessories, tint,
            mode, base.width.takeIf { it > 64 })
    }
    private fun exportClientSkin(appearance: LocalAppearance, target: File) {
        // Without an imported skin the exported file is deleted rather than overwritten.
        if (!appearance.hasImportedSkin) {
            Files.deleteIfExists(target.toPath())
            return
        }
        target.writeAtomically {
            // compress returning false is turned into an IOException, so a failed encode does not
            // pass silently.
            if (!appearance.clientSkin.compress(Bitmap.CompressFormat.PNG, 100, it)) {
                throw IOException("Skin PNG olarak kaydedilemedi.")
            }
        }
    }
    internal companion object {
        @Volatile private var instance: AppearanceStore? = null
        /**
         * Double-checked locking around the volatile field. The application context is kept so the
         * singleton does not hold an activity.
         */
        internal fun get(context: Context): AppearanceStore = instance ?: synchronized(this) {
            instance ?: AppearanceStore(context.applicationContext).also { instance = it }
        }
        internal suspend fun bundledPreviewSkin(context: Context): Bitmap =
            withContext(Dispatchers.IO) {
                context.assets.open("jozz-default-skin.png").use { decodeSkin(it.readSkinPng()) }
            }
        /**
         * The default directory is evaluated on each call.
         */
        fun skinFile(gameDirectory: File = JozzEngineBridge.gameDirectory()): File =
            gameDirectory.resolve("config/jozz-appearance/skin.png")
        @Throws(IOException::class)
        internal fun exportHubSkin(gameDirectory: File, profile: HubProfile?): Boolean {
            val target = gameDirectory.resolve("config/jozz-appearance/hub-skin.png")
            val png = profile?.clientPng
            if (png == null) {
                Files.deleteIfExists(target.toPath())
                return false
            }
            target.writeAtomically { it.write(png) }
            return true
        }
        internal suspend fun prepareClientSkin(
            context: Context,
            gameDirectory: File,
            account: WardrobeAccount?,
        ): Boolean {
            val store = get(context)
            return withContext(Dispatchers.IO) { store.mutex.withLock {
                // Loads the slots directly and leaves both flows untouched. An IOException from
                // the load propagates to the caller. The options come from disk, not from the
                // cached selection. Without an account there is no wardrobe skin.
                val imported = account?.let { store.readEquippedSkin(it, store.wardrobeStore.load(it)) }
                val appearance = store.render(store.readSelection().copy(imported = imported))
                store.exportClientSkin(appearance, skinFile(gameDirectory))
                // The result tells the caller whether a skin file now exists for the client.
                appearance.hasImportedSkin
            } }
        }
    }
}
