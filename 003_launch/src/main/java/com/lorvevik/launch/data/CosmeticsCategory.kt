/*
 * Lists the cosmetic categories, each with the key used in storage and requests and a Turkish
 * display label.
 */
package com.lorvevik.launch.data

enum class CosmeticsCategory(val key: String, val label: String) {
    PETS("pets", "Evcil hayvanlar"),
    CAPES("capes", "Pelerinler"),
    ANIMATIONS("animations", "Danslar"),
    HEADPHONES("headphones", "Kulaklıklar"),
    WINGS("wings", "Kanatlar"),
    TAILS("tails", "Kuyruklar")
}
