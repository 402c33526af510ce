/*
 * Private suspend helpers that forward wardrobe appearance actions (accessory toggle, preview
 * mode, tint, retry) to an AppearanceStore.
 */
package com.lorvevik.launch.ui

import com.lorvevik.launch.data.AppearanceStore
import com.lorvevik.launch.data.PreviewAccessory
import com.lorvevik.launch.data.SkinPreviewMode
import com.lorvevik.launch.data.SkinTint
import com.lorvevik.launch.data.WardrobeAccount
import com.lorvevik.launch.data.WardrobeSessionState

private suspend fun toggleSelectedAccessory(store: AppearanceStore, accessory: PreviewAccessory) {
    store.toggleAccessory(accessory)
}

/**
 * Preview mode and tint read the account from the session state at call time, while retry is given
 * the account directly.
 */
private suspend fun setWardrobePreviewMode(store: AppearanceStore, mode: SkinPreviewMode, session: WardrobeSessionState) {
    store.setPreviewMode(mode, session.account)
}

private suspend fun setWardrobeTint(store: AppearanceStore, tint: SkinTint, session: WardrobeSessionState) {
    store.setTint(tint, session.account)
}

private suspend fun retryWardrobe(store: AppearanceStore, account: WardrobeAccount) {
    store.retryWardrobe(account)
}
