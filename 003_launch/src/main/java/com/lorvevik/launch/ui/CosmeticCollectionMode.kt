/*
 * Two modes for a cosmetic collection view: shop or inventory.
 */
package com.lorvevik.launch.ui

enum class CosmeticCollectionMode {
    SHOP,
    INVENTORY,
}
