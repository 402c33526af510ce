/*
 * Removes a slot's skin through the store, then may reset the selection.
 */
package com.lorvevik.launch.ui

import androidx.compose.runtime.MutableState

import com.lorvevik.launch.data.AppearanceStore
import com.lorvevik.launch.data.WardrobeAccount
import com.lorvevik.launch.data.WardrobeSlot

suspend fun removeAndClearSelection(
	store: AppearanceStore,
	account: WardrobeAccount,
	slot: WardrobeSlot,
	favoritesOnly: MutableState<Boolean>,
	selectedNumber: MutableState<Int?>,
) {
	store.removeWardrobeSkin(account, slot)
	// With the favorites-only filter on, the selection always resets after a removal; if the store
	// call throws, it is kept.
	if (favoritesOnly.value) selectedNumber.value = null
}
