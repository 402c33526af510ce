/*
 * One store item with its price, ownership and which actions apply; claimable defaults to false.
 */
package com.lorvevik.launch.data

data class CosmeticsItem(
    val id: String,
    val category: CosmeticsCategory,
    val name: String,
    val priceCoins: Long,
    val deliveryReady: Boolean,
    val owned: Boolean,
    val purchasable: Boolean,
    val claimable: Boolean = false,
)
