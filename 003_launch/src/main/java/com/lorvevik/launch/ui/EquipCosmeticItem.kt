/*
 * Sends an equip request for the item's category and applies the returned state to the screen. If
 * the item was worn and focused, it then clears the focus.
 */
package com.lorvevik.launch.ui

import androidx.compose.runtime.MutableState
import com.lorvevik.launch.data.CosmeticPreferences
import com.lorvevik.launch.data.CosmeticsApi
import com.lorvevik.launch.data.CosmeticsCategory
import com.lorvevik.launch.data.CosmeticsItem
import com.lorvevik.launch.data.CosmeticsState

// `applyState` is the collection screen's own state updater, handed in by the screen
private suspend fun equipCosmeticItem(
    api: CosmeticsApi,
    item: CosmeticsItem,
    next: String?,
    worn: Boolean,
    accountId: String,
    preferences: CosmeticPreferences,
    state: MutableState<CosmeticsState?>,
    localEquipment: MutableState<Map<CosmeticsCategory, String?>>,
    focused: MutableState<String?>,
    applyState: (
        String,
        CosmeticPreferences,
        MutableState<CosmeticsState?>,
        MutableState<Map<CosmeticsCategory, String?>>,
        CosmeticsState
    ) -> Unit
) {
    // The state comes back from the API and is not derived locally; if equip throws, applyState
    // and the focus check are both skipped.
    val result = api.equip(item.category, next)
    applyState(accountId, preferences, state, localEquipment, result)
    // A worn item that held the focus loses it once it is taken off
    if (worn && focused.value == item.id) {
        // For example, worn = true with focused equal to item.id sets focused to null, while worn
        // = false or focus on another id leaves it as it was.
        focused.value = null
    }
}
