/*
 * Equips a wardrobe skin for the account by passing a null slot to the store.
 */
package com.lorvevik.launch.ui

import com.lorvevik.launch.data.AppearanceStore
import com.lorvevik.launch.data.WardrobeAccount

suspend fun equipWithoutSlot(store: AppearanceStore, account: WardrobeAccount) {
	store.equipWardrobeSkin(account, null)
}
