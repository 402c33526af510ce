/*
 * Stores a player's cosmetic favorites, list filters and equipped items in one private preferences
 * file. Every key starts with the account id, or "device" when there is none, so several accounts
 * on one device keep separate data. Setters use apply, so writes finish in the background.
 */
package com.lorvevik.launch.data

import android.content.Context

class CosmeticPreferences(context: Context, accountId: String?) {
    private val preferences = context.getSharedPreferences("cosmetic_collection", Context.MODE_PRIVATE)
    private val prefix = "${accountId ?: "device"}."

    var favorites: Set<String>
        get() = preferences.getStringSet("${prefix}favorites", emptySet()).orEmpty().toSet()
        set(value) = preferences.edit().putStringSet("${prefix}favorites", value).apply()

    /**
     * A stored category key that matches no enum entry reads back as no category filter.
     */
    var filters: CosmeticFilters
        get() = CosmeticFilters(
            category = preferences.getString("${prefix}category", null)
                ?.let { key -> CosmeticsCategory.entries.firstOrNull { it.key == key } },
            favoritesOnly = preferences.getBoolean("${prefix}favoritesOnly", false),
            ownedOnly = preferences.getBoolean("${prefix}ownedOnly", false)
        )
        set(value) {
            preferences.edit()
                .putString("${prefix}category", value.category?.key)
                .putBoolean("${prefix}favoritesOnly", value.favoritesOnly)
                .putBoolean("${prefix}ownedOnly", value.ownedOnly)
                .apply()
        }

    /**
     * The map always holds every category, with null where nothing is stored.
     */
    var equipped: Map<CosmeticsCategory, String?>
        get() = CosmeticsCategory.entries.associateWith { category ->
            preferences.getString("${prefix}equipped.${category.key}", null)
        }
        set(value) {
            val edit = preferences.edit()
            // Ids that are unknown to cosmeticSamplesById or belong to another category are
            // written as null, which clears that slot. Categories missing from the map are cleared
            // too.
            CosmeticsCategory.entries.forEach { category ->
                // Only keep items that actually belong to this category
                val itemId = value[category]?.takeIf { itemId ->
                    cosmeticSamplesById[itemId]?.category == category
                }
                edit.putString("${prefix}equipped.${category.key}", itemId)
            }
            edit.apply()
        }
}
