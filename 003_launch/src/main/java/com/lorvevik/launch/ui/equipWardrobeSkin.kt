/*
 * Equips an account's wardrobe skin through the appearance store, or clears it when the caller
 * asks for removal.
 */
package com.lorvevik.launch.ui

import com.lorvevik.launch.data.AppearanceStore
import com.lorvevik.launch.data.WardrobeAccount
import com.lorvevik.launch.data.WardrobeSlot

private suspend fun equipWardrobeSkin(
    store: AppearanceStore,
    account: WardrobeAccount,
    slot: WardrobeSlot,
    remove: Boolean,
) {
    // Equipping null clears the current skin.
    store.equipWardrobeSkin(account, slot.takeUnless { remove })
}
