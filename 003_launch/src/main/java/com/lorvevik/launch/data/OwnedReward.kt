/*
 * Holds one reward the player owns, with its kind and rarity text.
 */
package com.lorvevik.launch.data

data class OwnedReward(
    val id: String,
    val name: String,
    val kind: RewardItemKind,
    val rarity: String,
)
