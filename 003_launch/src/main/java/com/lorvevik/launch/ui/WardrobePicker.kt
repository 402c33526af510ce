/*
 * Holds a pending flag and a callback that opens a given wardrobe slot.
 */
package com.lorvevik.launch.ui

import com.lorvevik.launch.data.WardrobeSlot

data class WardrobePicker(
	val pending: Boolean,
	val open: (WardrobeSlot) -> Unit,
)
