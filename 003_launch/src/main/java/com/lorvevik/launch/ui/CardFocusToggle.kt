/*
 * Click handler that focuses this card's item, or clears focus if the item is already focused.
 */
package com.lorvevik.launch.ui

import com.lorvevik.launch.data.CosmeticsItem

internal class CardFocusToggle(
    private val item: CosmeticsItem,
    private val focused: androidx.compose.runtime.MutableState<String?>,
) : Function0<Unit> {
    override fun invoke() {
        // Only one id is held, so focusing this card unfocuses any other.
        focused.value = if (focused.value == item.id) null else item.id
    }
}
