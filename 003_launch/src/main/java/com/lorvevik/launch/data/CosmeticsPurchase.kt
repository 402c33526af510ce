/*
 * A coin purchase; requestId defaults to a new random UUID each time.
 */
package com.lorvevik.launch.data

import java.util.UUID

data class CosmeticsPurchase(
    val itemId: String,
    val priceCoins: Long,
    val requestId: String = UUID.randomUUID().toString(),
)
