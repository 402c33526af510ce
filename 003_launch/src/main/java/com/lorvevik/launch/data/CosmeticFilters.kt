/*
 * Holds the cosmetic list filters and tests items against them.
 */
package com.lorvevik.launch.data

data class CosmeticFilters(
    val category: CosmeticsCategory? = null,
    val favoritesOnly: Boolean = false,
    val ownedOnly: Boolean = false
) {
    /**
     * All three checks must pass; a null category or a false flag skips its check.
     */
    fun permits(item: CosmeticsItem, favorites: Set<String>): Boolean =
        (category == null || category == item.category) &&
            (!favoritesOnly || item.id in favorites) &&
            (!ownedOnly || item.owned)
}
