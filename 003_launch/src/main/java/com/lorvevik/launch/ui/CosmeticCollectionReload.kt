/*
 * Hands every argument straight to the supplied load function and suspends until it returns, so a
 * reload does exactly what that loader does.
 */
package com.lorvevik.launch.ui

import androidx.compose.runtime.MutableState
import com.lorvevik.launch.data.CosmeticPreferences
import com.lorvevik.launch.data.CosmeticsApi
import com.lorvevik.launch.data.CosmeticsCategory
import com.lorvevik.launch.data.CosmeticsPurchase
import com.lorvevik.launch.data.CosmeticsState

// `load` is the collection screen's own loader, handed in by the screen
private suspend fun cosmeticCollectionReload(
    api: CosmeticsApi,
    onBalanceChanged: () -> Unit,
    pending: MutableState<CosmeticsPurchase?>,
    state: MutableState<CosmeticsState?>,
    accountId: String,
    preferences: CosmeticPreferences,
    localEquipment: MutableState<Map<CosmeticsCategory, String?>>,
    load: suspend (
        CosmeticsApi,
        () -> Unit,
        MutableState<CosmeticsPurchase?>,
        MutableState<CosmeticsState?>,
        String,
        CosmeticPreferences,
        MutableState<Map<CosmeticsCategory, String?>>
    ) -> Unit
) {
    // The pending, state and localEquipment holders are shared references rather than copies, so
    // the reload updates the screen's state in place; any exception from load propagates to the
    // caller.
    load(
        api,
        onBalanceChanged,
        pending,
        state,
        accountId,
        preferences,
        localEquipment
    )
}
