/*
 * Forwards removal of one slot's wardrobe skin for an account directly to the appearance store,
 * adding no other logic.
 */
package com.lorvevik.launch.ui

import com.lorvevik.launch.data.AppearanceStore
import com.lorvevik.launch.data.WardrobeAccount
import com.lorvevik.launch.data.WardrobeSlot

private suspend fun removeWardrobeSkin(
    store: AppearanceStore,
    account: WardrobeAccount,
    slot: WardrobeSlot,
) {
    store.removeWardrobeSkin(account, slot)
}
