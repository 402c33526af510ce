/*
 * Renders one entry of a lazy cosmetics list: it picks the item at the given index, derives
 * equipped, favorite, focus, purchase and confirmation flags, and passes them to CosmeticCard,
 * whose body cardContent fills. The mutable holders are passed through unchanged, so writes made
 * by card actions reach the same state read here on the next recomposition.
 */
package com.lorvevik.launch.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.lorvevik.launch.data.CosmeticPreferences
import com.lorvevik.launch.data.CosmeticsApi
import com.lorvevik.launch.data.CosmeticsItem
import com.lorvevik.launch.data.CosmeticsPurchase
import com.lorvevik.launch.data.CosmeticsState
import com.lorvevik.launch.data.cosmeticSamplesById
import kotlinx.coroutines.CoroutineScope

/**
 * Bundles the per-card inputs so one instance can be invoked for every index.
 */
private class CosmeticsScreenItemContent(
    private val items: List<CosmeticsItem>,
    private val equipment: Map<String, String>,
    private val focused: MutableState<String?>,
    private val favorites: MutableState<Set<String>>,
    private val preferences: CosmeticPreferences,
    private val pending: MutableState<CosmeticsPurchase?>,
    private val api: CosmeticsApi,
    private val localEquipment: MutableState<Map<String, String>>,
    private val busy: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val error: MutableState<String?>,
    private val state: MutableState<CosmeticsState?>,
    private val accountId: String,
    private val confirm: MutableState<String?>,
    private val onBalanceChanged: () -> Unit,
    private val shop: CosmeticsState?
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index must lie within items; an out-of-range value throws IndexOutOfBoundsException.
        val item = items[index]
        // Only one id per category counts as equipped: with equipment {"hat" to "h2"}, only the
        // hat item whose id is h2 shows as equipped.
        val isEquipped = equipment[item.category.key] == item.id
        val hasLocalSample = item.id in cosmeticSamplesById
        // A pending purchase only applies to this card if it targets the same item at the same price.
        val currentConfirm = pending.value?.takeIf { it.itemId == item.id && it.priceCoins == item.priceCoins }
        // Buying needs a local sample, delivery readiness and the purchasable flag together; any
        // one of them false disables purchase.
        val canPurchase = hasLocalSample && item.deliveryReady && item.purchasable
        // remember is keyed on each handler's inputs, so handlers are rebuilt only when the holder
        // or item changes; items without a local sample get no focus handler.
        CosmeticCard(
            item = item,
            isEquipped = isEquipped,
            isFavorite = item.id in favorites.value,
            isFocused = focused.value == item.id,
            onFocus = if (hasLocalSample) remember(focused, item) { focusCard(item, focused) } else null,
            onFavorite = remember(favorites, item, preferences) { favoriteCard(item, preferences, favorites) }
        ) {
            cardContent(
                item = item,
                isSampleItem = hasLocalSample,
                isEquipped = isEquipped,
                focused = focused,
                api = api,
                localEquipment = localEquipment,
                preferences = preferences,
                busy = busy,
                scope = scope,
                error = error,
                state = state,
                accountId = accountId,
                canPurchase = canPurchase,
                currentConfirm = currentConfirm,
                confirm = confirm,
                pending = pending,
                onBalanceChanged = onBalanceChanged,
                shop = shop
            )
        }
    }
}
