/*
 * Reward entry with display fields, an integer point value and an integer weight.
 */
package com.lorvevik.launch.ui

internal data class RewardPreview(
    val id: String,
    val name: String,
    val kind: String,
    val rarity: String,
    val pointValue: Int,
    val weight: Int,
)
