/*
 * Chooses the one action button for a cosmetics collection card from the item's flags. Owned items
 * toggle being worn, and the equipment map is saved locally. Claimable items collect their reward.
 * Other available items open a confirm step or replay a failed purchase. Every remote call runs
 * through perform with the shared busy and error states, and each button is disabled while busy is
 * true.
 */
package com.lorvevik.launch.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.lorvevik.launch.data.CosmeticPreferences
import com.lorvevik.launch.data.CosmeticsApi
import com.lorvevik.launch.data.CosmeticsCategory
import com.lorvevik.launch.data.CosmeticsItem
import com.lorvevik.launch.data.CosmeticsPurchase
import com.lorvevik.launch.data.CosmeticsState
import kotlinx.coroutines.CoroutineScope

@Composable
private fun CollectionCardAction(
    item: CosmeticsItem,
    known: Boolean,
    worn: Boolean,
    focused: MutableState<String?>,
    api: CosmeticsApi?,
    localEquipment: MutableState<Map<CosmeticsCategory, String?>>,
    preferences: CosmeticPreferences,
    busy: MutableState<Boolean>,
    scope: CoroutineScope,
    error: MutableState<String?>,
    state: MutableState<CosmeticsState>,
    accountId: String?,
    available: Boolean,
    retry: CosmeticsPurchase?,
    confirm: MutableState<CosmeticsItem?>,
    pending: MutableState<CosmeticsPurchase?>,
    onBalanceChanged: () -> Unit,
    shop: CosmeticsState?
) {
    when {
        // Owned is checked before claimable, so an owned item that is also claimable shows the
        // wear toggle. If the card is focused and worn, a tap takes the item off and stores null
        // for its category. Any other tap wears it.
        item.owned && known -> TextButton(
            onClick = {
                val shouldWear = focused.value != item.id || !worn
                focused.value = item.id
                val equipment = localEquipment.value.toMutableMap()
                equipment[item.category] = item.id.takeIf { shouldWear }
                localEquipment.value = equipment
                preferences.save(equipment, accountId ?: CosmeticsDefaultAccountId)
                if (api != null && shouldWear) {
                    // Only wearing is sent to the server. Taking an item off is saved only
                    // locally.
                    perform(scope, busy, error) {
                        applyState(accountId, preferences, state, localEquipment, api.equip(item.category, item.id))
                    }
                }
            },
            enabled = !busy.value
        ) { Text(if (worn) "Giyildi" else "Kusan") }
        // checkNotNull throws when api is null.
        item.claimable && known -> TextButton({ perform(scope, busy, error) { applyState(accountId, preferences, state, localEquipment, checkNotNull(api).claim(item.id)) } }, enabled = !busy.value) {
            Text("Topla · +${item.rewardCoins}")
        }
        // An unowned item that is not available shows no button.
        !available -> {}
        else -> Button({ if (retry == null) confirm.value = item else {
            purchase(api, onBalanceChanged, pending, accountId, preferences, state, localEquipment, scope, busy, error, retry)
        } }, enabled = !busy.value && (retry != null || (shop?.coins ?: 0L) >= item.priceCoins)) { Text(if (retry == null) "Satın al · ${item.priceCoins} coin" else "Tekrar dene") }
    }
}
