/*
 * Describes one cosmetic item by its id, category and display texts.
 */
package com.lorvevik.launch.data

data class CosmeticSample(
    val id: String,
    val category: CosmeticsCategory,
    val name: String,
    val description: String,
    val gameUse: String
)
