/*
 * Claims an item by its id, passes the returned state to applyState, and then sets a confirmation
 * notice.
 */
package com.lorvevik.launch.ui

import androidx.compose.runtime.MutableState
import com.lorvevik.launch.data.CosmeticPreferences
import com.lorvevik.launch.data.CosmeticsApi
import com.lorvevik.launch.data.CosmeticsCategory
import com.lorvevik.launch.data.CosmeticsItem
import com.lorvevik.launch.data.CosmeticsState

// `applyState` is the collection screen's own state updater, handed in by the screen
private suspend fun claimCosmeticItem(
    api: CosmeticsApi,
    item: CosmeticsItem,
    accountId: String,
    preferences: CosmeticPreferences,
    state: MutableState<CosmeticsState?>,
    localEquipment: MutableState<Map<CosmeticsCategory, String?>>,
    notice: MutableState<String?>,
    applyState: (
        String,
        CosmeticPreferences,
        MutableState<CosmeticsState?>,
        MutableState<Map<CosmeticsCategory, String?>>,
        CosmeticsState
    ) -> Unit
) {
    // Only the item's id is sent; if claim throws, the steps below never run, so the notice
    // appears only after a successful claim.
    val result = api.claim(item.id)
    applyState(accountId, preferences, state, localEquipment, result)
    // Replaces any earlier notice with fixed text that is the same whichever item was claimed.
    notice.value = "Kozmetik envanterine eklendi."
}
