/*
 * Persists a per-account skin wardrobe as PNG files plus a slots.json catalog in a folder named by
 * a hash of the account key. Every mutating method takes the caller's latest WardrobeSlots as
 * before, checks tier and occupancy, writes the new catalog through writeAtomically and returns
 * the copy, so callers must pass each result into the next call. load reads the catalog and, once,
 * moves a shared legacy original-skin.png into the first free slot of its kind. pendingSkinClear
 * records that the equipped skin was unset, until acknowledgeSkinClear resets it.
 */
package com.lorvevik.launch.data

import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class WardrobeSlotsStore(
    private val appearanceDirectory: File,
) {
    fun load(account: WardrobeAccount): WardrobeSlots {
        val folder = folder(account)
        val catalog = readCatalog(File(folder, "slots.json"))
        val legacy = File(appearanceDirectory, "original-skin.png")
        val legacyWorking = File(folder, "legacy-skin.png")
        // Once migration is recorded, any leftover working copy is stale and is discarded.
        if (catalog.legacyMigrated) {
            legacyWorking.delete()
            return catalog
        }
        // The legacy file is not per account, so whichever account loads first claims it; moving
        // it into this folder first lets a crash later in this method resume from legacyWorking on
        // the next load.
        if (legacy.isFile && !legacyWorking.exists()) {
            Files.createDirectories(folder.toPath())
            Files.move(legacy.toPath(), legacyWorking.toPath(), StandardCopyOption.ATOMIC_MOVE)
        }
        if (!legacyWorking.isFile) return catalog
        // An unreadable legacy skin is left in place and the catalog is returned unchanged.
        val png = try {
            legacyWorking.inputStream().use(::readSkinPng)
        } catch (error: InvalidSkinException) {
            return catalog
        }
        val kind = WardrobeKind.from(png)
        // Picks the lowest-numbered empty slot of the PNG's kind without checking tier; if all
        // slots are full, the legacy skin stays unmigrated.
        val slot = catalog.displayed(kind, favoritesOnly = false)
            .firstOrNull { it !in catalog.skins }
            ?: return catalog
        // An existing equip wins; the migrated slot is equipped only when nothing was.
        val migrated = add(account, catalog, slot, png).copy(equipped = catalog.equipped ?: slot, legacyMigrated = true)
        writeCatalog(account, migrated)
        // Deleted only after the catalog records legacyMigrated, so a failure before this leaves
        // the copy for the next load.
        legacyWorking.delete()
        return migrated
    }

    fun import(account: WardrobeAccount, before: WardrobeSlots, slot: WardrobeSlot, png: SkinPng): WardrobeSlots {
        requireAvailable(account, slot)
        // A filled slot must be emptied with remove first; import never overwrites.
        if (slot in before.skins) throw InvalidSkinException("Bu yuva dolu. Önce skini kaldır.")
        if (WardrobeKind.from(png) != slot.kind) {
            throw InvalidSkinException(
                if (slot.kind == WardrobeKind.HD) "HD yuva için 128×128 veya 256×256 PNG seç."
                else "Normal yuva için 64×32 veya 64×64 PNG seç.",
            )
        }
        return add(account, before, slot, png).also { writeCatalog(account, it) }
    }

    fun equip(account: WardrobeAccount, before: WardrobeSlots, slot: WardrobeSlot?): WardrobeSlots {
        slot?.let { requireSkin(account, before, it) }
        // Passing null unequips and raises pendingSkinClear; equipping any slot clears the flag
        // again.
        return before.copy(equipped = slot, pendingSkinClear = slot == null).also {
            writeCatalog(account, it)
        }
    }

    fun toggleFavorite(account: WardrobeAccount, before: WardrobeSlots, slot: WardrobeSlot): WardrobeSlots {
        val current = requireSkin(account, before, slot)
        return before.copy(skins = before.skins + (slot to current.copy(favorite = !current.favorite)))
            .also { writeCatalog(account, it) }
    }

    fun remove(account: WardrobeAccount, before: WardrobeSlots, slot: WardrobeSlot): WardrobeSlots {
        requireSkin(account, before, slot)
        // Removing the equipped slot unequips it and sets pendingSkinClear; otherwise the flag
        // keeps its prior value.
        val clearsSkin = before.equipped == slot
        return before.copy(
            skins = before.skins - slot,
            equipped = before.equipped.takeUnless { clearsSkin },
            pendingSkinClear = before.pendingSkinClear || clearsSkin,
        ).also {
            writeCatalog(account, it)
            // The PNG is deleted only after the catalog no longer names it.
            skinFile(account, slot).delete()
        }
    }

    fun readSkin(account: WardrobeAccount, slots: WardrobeSlots, slot: WardrobeSlot): SkinPng {
        requireSkin(account, slots, slot)
        val png = skinFile(account, slot).inputStream().use(::readSkinPng)
        // Rejects a stored file whose dimensions no longer match its slot's kind.
        if (WardrobeKind.from(png) != slot.kind) throw InvalidSkinException("Yuvadaki skin biçimi geçersiz.")
        return png
    }

    /**
     * Returns null when nothing is equipped or the equipped slot exceeds the current tier, e.g. HD
     * slot 5 after dropping from TOP_VIP to VIP, whose HD cap is 4.
     */
    fun equippedSkin(account: WardrobeAccount, slots: WardrobeSlots): SkinPng? =
        slots.equippedFor(account.tier)?.let { readSkin(account, slots, it) }

    fun acknowledgeSkinClear(account: WardrobeAccount, slots: WardrobeSlots): WardrobeSlots =
        slots.copy(pendingSkinClear = false).also { writeCatalog(account, it) }

    private fun add(account: WardrobeAccount, before: WardrobeSlots, slot: WardrobeSlot, png: SkinPng): WardrobeSlots {
        // The PNG is written before any catalog save; add itself never saves the catalog.
        skinFile(account, slot).writeAtomically { it.write(png.bytes) }
        return before.copy(skins = before.skins + (slot to WardrobeSkin(png.width, png.height)))
    }

    private fun requireAvailable(account: WardrobeAccount, slot: WardrobeSlot) {
        if (!account.tier.allows(slot)) throw InvalidSkinException("Bu yuva mevcut rütbende kilitli.")
    }

    private fun requireSkin(account: WardrobeAccount, slots: WardrobeSlots, slot: WardrobeSlot): WardrobeSkin {
        requireAvailable(account, slot)
        return slots.skins[slot] ?: throw InvalidSkinException("Bu yuva boş.")
    }

    // Each account gets its own folder named by the SHA-256 hex digest of its key.
    private fun folder(account: WardrobeAccount): File {
        // Two hex digits per byte give a 64-character folder name.
        val digest = MessageDigest.getInstance("SHA-256").digest(account.key.toByteArray())
            .joinToString("") { "%02x".format(it) }
        return File(appearanceDirectory, "wardrobe/$digest")
    }

    private fun skinFile(account: WardrobeAccount, slot: WardrobeSlot): File =
        File(folder(account), "${slot.kind.name}-${slot.number}.png")

    private fun readCatalog(file: File): WardrobeSlots {
        // A missing catalog is an empty wardrobe; a malformed one surfaces as IOException.
        if (!file.exists()) return WardrobeSlots()
        try {
            val root = JSONObject(file.readText())
            val array = root.getJSONArray("skins")
            val skins = buildMap {
                for (i in 0 until array.length()) {
                    val entry = array.getJSONObject(i)
                    // A duplicate slot entry keeps the last one read.
                    put(entry.slot(), WardrobeSkin(entry.getInt("width"), entry.getInt("height"), entry.optBoolean("favorite")))
                }
            }
            // An equipped slot with no stored skin is read back as null.
            val equipped = root.optJSONObject("equipped")?.slot()?.takeIf(skins::containsKey)
            return WardrobeSlots(skins, equipped, root.optBoolean("legacyMigrated"), root.optBoolean("pendingSkinClear"))
        } catch (error: JSONException) {
            throw IOException("Gardırop kayıtları okunamadı.", error)
        } catch (error: IllegalArgumentException) {
            throw IOException("Gardırop yuvası geçersiz.", error)
        }
    }

    private fun writeCatalog(account: WardrobeAccount, slots: WardrobeSlots) {
        val skins = JSONArray()
        slots.skins.forEach { (slot, skin) ->
            skins.put(slot.json().put("width", skin.width).put("height", skin.height).put("favorite", skin.favorite))
        }
        val root = JSONObject().put("skins", skins).put("legacyMigrated", slots.legacyMigrated).put("pendingSkinClear", slots.pendingSkinClear)
        slots.equipped?.let { root.put("equipped", it.json()) }
        // Rewrites the whole catalog each time; equipped is omitted when null.
        File(folder(account), "slots.json").writeAtomically { it.write(root.toString().toByteArray()) }
    }

    private fun WardrobeSlot.json(): JSONObject = JSONObject().put("kind", kind.name).put("number", number)
    /**
     * An unknown kind name makes valueOf throw IllegalArgumentException, which readCatalog turns
     * into IOException.
     */
    private fun JSONObject.slot(): WardrobeSlot = WardrobeSlot(WardrobeKind.valueOf(getString("kind")), getInt("number"))
}
