/*
 * Holds the id, name, kind and rarity of one earned icon as plain values.
 */
package com.lorvevik.launch.ui

internal data class EarnedIcon(
    val id: String,
    val name: String,
    val kind: String,
    val rarity: String
)
