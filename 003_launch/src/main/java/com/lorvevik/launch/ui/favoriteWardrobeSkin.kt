/*
 * Sends a favorite request for one slot's wardrobe skin on an account directly to the appearance
 * store.
 */
package com.lorvevik.launch.ui

import com.lorvevik.launch.data.AppearanceStore
import com.lorvevik.launch.data.WardrobeAccount
import com.lorvevik.launch.data.WardrobeSlot

private suspend fun favoriteWardrobeSkin(
    store: AppearanceStore,
    account: WardrobeAccount,
    slot: WardrobeSlot,
) {
    store.favoriteWardrobeSkin(account, slot)
}
