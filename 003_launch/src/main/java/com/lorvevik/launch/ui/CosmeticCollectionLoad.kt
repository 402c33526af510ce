/*
 * Forwards all seven arguments, in their original order, to the supplied load function and
 * suspends until it finishes, adding no logic of its own.
 */
package com.lorvevik.launch.ui

import androidx.compose.runtime.MutableState
import com.lorvevik.launch.data.CosmeticPreferences
import com.lorvevik.launch.data.CosmeticsApi
import com.lorvevik.launch.data.CosmeticsCategory
import com.lorvevik.launch.data.CosmeticsPurchase
import com.lorvevik.launch.data.CosmeticsState

// `load` is the collection screen's own loader, handed in by the screen
private suspend fun cosmeticCollectionLoad(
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
    // Nothing here catches exceptions, so a failure inside load reaches the caller unchanged; the
    // MutableState holders are passed as references, so whatever load writes into them is what the
    // caller sees.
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
