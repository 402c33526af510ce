/*
 * Forwards one accessory to the store's toggle call and suspends until that call returns.
 */
package com.lorvevik.launch.ui

import com.lorvevik.launch.data.AppearanceStore
import com.lorvevik.launch.data.PreviewAccessory

/** Toggles a preview accessory. */
private suspend fun toggleAccessory(store: AppearanceStore, accessory: PreviewAccessory) {
    store.toggleAccessory(accessory)
}
