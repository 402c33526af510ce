/*
 * Click handler that equips the card's item in its category, or unequips it if it is already worn,
 * and clears card focus first. Without an API, the change goes into localEquipment and is saved to
 * preferences straight away. With an API, the equip request runs through collectionPerform using
 * scope, busy and error. The state it returns is then applied by collectionApplyState.
 */
package com.lorvevik.launch.ui

import com.lorvevik.launch.data.CosmeticPreferences
import com.lorvevik.launch.data.CosmeticsApi
import com.lorvevik.launch.data.CosmeticsCategory
import com.lorvevik.launch.data.CosmeticsItem
import com.lorvevik.launch.data.CosmeticsState

import kotlinx.coroutines.CoroutineScope

internal class CardEquipToggle(
    private val worn: Boolean,
    private val item: CosmeticsItem,
    private val api: CosmeticsApi?,
    private val preferences: CosmeticPreferences,
    private val focused: androidx.compose.runtime.MutableState<String?>,
    private val localEquipment: androidx.compose.runtime.MutableState<Map<CosmeticsCategory, String?>>,
    private val accountId: String,
    private val state: androidx.compose.runtime.MutableState<CosmeticsState?>,
    private val scope: CoroutineScope,
    private val busy: androidx.compose.runtime.MutableState<Boolean>,
    private val error: androidx.compose.runtime.MutableState<String?>,
) : Function0<Unit> {
    override fun invoke() {
        // A null target empties the category rather than naming an item.
        val target = if (worn) null else item.id
        focused.value = null
        // Without an API the equipment is only kept locally.
        if (api == null) {
            // Only this category's entry changes. For example, unequipping stores the category
            // with a null value instead of removing the key.
            localEquipment.value += item.category to target
            preferences.equipped = localEquipment.value
            return
        }
        collectionPerform(scope, busy, error) {
            val result = api.equip(item.category, target)
            collectionApplyState(accountId, preferences, state, localEquipment, result)
        }
    }
}
