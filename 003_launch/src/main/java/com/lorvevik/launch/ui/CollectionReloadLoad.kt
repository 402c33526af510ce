/*
 * Reloads the collection through the same collectionLoad call that the initial load uses, with
 * identical arguments. Any difference in behaviour between a first load and a reload must
 * therefore come from the caller.
 */
package com.lorvevik.launch.ui

import com.lorvevik.launch.data.CosmeticPreferences
import com.lorvevik.launch.data.CosmeticsApi
import com.lorvevik.launch.data.CosmeticsCategory
import com.lorvevik.launch.data.CosmeticsPurchase
import com.lorvevik.launch.data.CosmeticsState

internal suspend fun collectionReloadLoad(
    api: CosmeticsApi,
    onBalanceChanged: () -> Unit,
    pending: androidx.compose.runtime.MutableState<CosmeticsPurchase?>,
    state: androidx.compose.runtime.MutableState<CosmeticsState?>,
    accountId: String,
    preferences: CosmeticPreferences,
    localEquipment: androidx.compose.runtime.MutableState<Map<CosmeticsCategory, String?>>,
) {
    // Exceptions and cancellation pass straight through, because this wrapper neither catches nor
    // retries.
    collectionLoad(
        api,
        onBalanceChanged,
        pending,
        state,
        accountId,
        preferences,
        localEquipment,
    )
}
