/*
 * Packages the collection screen's state holders, services and callbacks into one object that
 * Compose can call as content taking a Modifier, a Composer and a change mask. Each call forwards
 * every captured value, followed by those three arguments, to collectionContent, which does all
 * the work. The MutableState fields are passed by reference, so anything collectionContent writes
 * reaches the caller's state.
 */
package com.lorvevik.launch.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

import com.lorvevik.launch.data.CosmeticPreferences
import com.lorvevik.launch.data.CosmeticsApi
import com.lorvevik.launch.data.CosmeticsCategory
import com.lorvevik.launch.data.CosmeticsItem
import com.lorvevik.launch.data.CosmeticsPurchase
import com.lorvevik.launch.data.CosmeticsState

import kotlinx.coroutines.CoroutineScope

/**
 * Values are captured once at construction: items, equipped and loaded are fixed snapshots, while
 * the MutableState fields stay live.
 */
class CollectionLambda(
    private val items: List<CosmeticsItem>,
    private val equipped: Map<CosmeticsCategory, String?>,
    private val favorites: androidx.compose.runtime.MutableState<Set<String>>,
    private val localEquipment: androidx.compose.runtime.MutableState<Map<CosmeticsCategory, String?>>,
    private val focused: androidx.compose.runtime.MutableState<String?>,
    private val preferences: CosmeticPreferences,
    private val api: CosmeticsApi?,
    private val state: androidx.compose.runtime.MutableState<CosmeticsState?>,
    private val busy: androidx.compose.runtime.MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val pending: androidx.compose.runtime.MutableState<CosmeticsPurchase?>,
    private val error: androidx.compose.runtime.MutableState<String?>,
    private val accountId: String,
    private val selected: androidx.compose.runtime.MutableState<CosmeticsCategory?>,
    private val onBalanceChanged: () -> Unit,
    private val loaded: CosmeticsState,
) : Function3<Modifier, Composer?, Int, Unit> {
    /**
     * The composer and change mask from the caller are passed through untouched, after the
     * captured values.
     */
    override fun invoke(
        modifier: Modifier,
        composer: Composer?,
        changed: Int,
    ) = collectionContent(
        items,
        equipped,
        favorites,
        localEquipment,
        focused,
        preferences,
        api,
        state,
        busy,
        scope,
        pending,
        error,
        accountId,
        selected,
        onBalanceChanged,
        loaded,
        modifier,
        composer,
        changed,
    )
}
