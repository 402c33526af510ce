/*
 * Runs the collection's first load by handing all its arguments, in the same order, to
 * collectionLoad. It adds no logic of its own and suspends until that call returns.
 */
package com.lorvevik.launch.ui

import com.lorvevik.launch.data.CosmeticPreferences
import com.lorvevik.launch.data.CosmeticsApi
import com.lorvevik.launch.data.CosmeticsCategory
import com.lorvevik.launch.data.CosmeticsPurchase
import com.lorvevik.launch.data.CosmeticsState

internal suspend fun collectionInitialLoad(
    api: CosmeticsApi,
    onBalanceChanged: () -> Unit,
    pending: androidx.compose.runtime.MutableState<CosmeticsPurchase?>,
    state: androidx.compose.runtime.MutableState<CosmeticsState?>,
    accountId: String,
    preferences: CosmeticPreferences,
    localEquipment: androidx.compose.runtime.MutableState<Map<CosmeticsCategory, String?>>,
) {
    // Nothing here catches errors, so any failure or cancellation from collectionLoad reaches the
    // caller unchanged.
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
