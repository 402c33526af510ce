/*
 * Equips the skin in the given slot for the account, handing the work entirely to the store's
 * equip call.
 */
package com.lorvevik.launch.ui

import com.lorvevik.launch.data.AppearanceStore
import com.lorvevik.launch.data.WardrobeAccount
import com.lorvevik.launch.data.WardrobeSlot

suspend fun equipInSlot(store: AppearanceStore, account: WardrobeAccount, slot: WardrobeSlot) {
	store.equipWardrobeSkin(account, slot)
}
