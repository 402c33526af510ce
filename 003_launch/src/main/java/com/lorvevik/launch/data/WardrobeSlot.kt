/*
 * Identifies a slot by kind and number; init throws IllegalArgumentException for numbers outside 1
 * to 16.
 */
package com.lorvevik.launch.data

data class WardrobeSlot(
    val kind: WardrobeKind,
    val number: Int,
) {
    init {
        require(number in 1..WARDROBE_SLOT_COUNT)
    }
}
