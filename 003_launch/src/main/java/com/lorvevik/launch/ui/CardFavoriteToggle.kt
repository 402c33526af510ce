/*
 * Click handler that adds the item's id to the favorites set or removes it, then saves the new
 * set.
 */
package com.lorvevik.launch.ui

import com.lorvevik.launch.data.CosmeticPreferences
import com.lorvevik.launch.data.CosmeticsItem

internal class CardFavoriteToggle(
    private val item: CosmeticsItem,
    private val preferences: CosmeticPreferences,
    private val favorites: androidx.compose.runtime.MutableState<Set<String>>,
) : Function0<Unit> {
    override fun invoke() {
        val isFavorite = item.id in favorites.value
        // Set plus and minus build a new set, so assigning it changes the state's value.
        favorites.value = if (isFavorite) favorites.value - item.id else favorites.value + item.id
        // Saved after the in-memory update, so the stored favorites match the displayed set.
        preferences.favorites = favorites.value
    }
}
