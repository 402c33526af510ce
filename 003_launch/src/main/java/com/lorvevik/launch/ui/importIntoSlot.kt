/*
 * Imports a skin from a content Uri into a slot built from the kind and number.
 */
package com.lorvevik.launch.ui

import android.net.Uri

import com.lorvevik.launch.data.AppearanceStore
import com.lorvevik.launch.data.WardrobeAccount
import com.lorvevik.launch.data.WardrobeKind
import com.lorvevik.launch.data.WardrobeSlot

suspend fun importIntoSlot(
	store: AppearanceStore,
	account: WardrobeAccount,
	type: WardrobeKind,
	number: Int?,
	uri: Uri,
) {
	// number may be null and is passed into the slot unchanged.
	val slot = WardrobeSlot(type, number)
	store.importWardrobeSkin(account, slot, uri)
}
