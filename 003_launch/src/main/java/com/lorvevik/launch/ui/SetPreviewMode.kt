/*
 * Hands the mode and the session's account to the store in one suspending call, adding no logic of
 * its own.
 */
package com.lorvevik.launch.ui

import com.lorvevik.launch.data.AppearanceStore
import com.lorvevik.launch.data.SkinPreviewMode
import com.lorvevik.launch.data.WardrobeSessionState

/** Sets the wardrobe's preview mode for the session's account. */
private suspend fun setPreviewMode(
    store: AppearanceStore,
    mode: SkinPreviewMode,
    session: WardrobeSessionState,
) {
    store.setPreviewMode(mode, session.account)
}
