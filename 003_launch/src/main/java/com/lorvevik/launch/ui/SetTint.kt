/*
 * Takes only the account from the session and passes it with the tint to the store's suspending
 * setter.
 */
package com.lorvevik.launch.ui

import com.lorvevik.launch.data.AppearanceStore
import com.lorvevik.launch.data.SkinTint
import com.lorvevik.launch.data.WardrobeSessionState

/** Sets the skin tint for the session's account. */
private suspend fun setTint(store: AppearanceStore, tint: SkinTint, session: WardrobeSessionState) {
    store.setTint(tint, session.account)
}
