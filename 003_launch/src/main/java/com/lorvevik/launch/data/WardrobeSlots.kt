/*
 * Immutable snapshot of one account's wardrobe: filled slots, the equipped slot and two status
 * flags.
 */
package com.lorvevik.launch.data

data class WardrobeSlots(
    val skins: Map<WardrobeSlot, WardrobeSkin> = emptyMap(),
    val equipped: WardrobeSlot? = null,
    val legacyMigrated: Boolean = false,
    val pendingSkinClear: Boolean = false,
) {
    fun equippedFor(tier: WardrobeTier): WardrobeSlot? = equipped?.takeIf(tier::allows)
    /**
     * Lists every slot number of a kind in order, including empty ones, unless favoritesOnly is
     * set.
     */
    fun displayed(kind: WardrobeKind, favoritesOnly: Boolean): List<WardrobeSlot> =
        (1..WARDROBE_SLOT_COUNT).map { WardrobeSlot(kind, it) }
            .filter { !favoritesOnly || skins[it]?.favorite == true }
}
