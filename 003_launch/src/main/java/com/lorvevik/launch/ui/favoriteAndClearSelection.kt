/*
 * Favorites a slot's skin through the store, then may reset the selection.
 */
package com.lorvevik.launch.ui

import androidx.compose.runtime.MutableState

import com.lorvevik.launch.data.AppearanceStore
import com.lorvevik.launch.data.WardrobeAccount
import com.lorvevik.launch.data.WardrobeSkin
import com.lorvevik.launch.data.WardrobeSlot

suspend fun favoriteAndClearSelection(
	store: AppearanceStore,
	account: WardrobeAccount,
	slot: WardrobeSlot,
	skin: WardrobeSkin,
	favoritesOnly: MutableState<Boolean>,
	selectedNumber: MutableState<Int?>,
) {
	store.favoriteWardrobeSkin(account, slot)
	// The reset happens only when the favorites-only filter is on and the passed-in skin is marked
	// favorite; if the store call throws, the reset is skipped.
	if (favoritesOnly.value && skin.favorite) selectedNumber.value = null
}
