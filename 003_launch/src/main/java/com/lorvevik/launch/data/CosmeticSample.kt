/*
 * Describes one cosmetic item by its id, category and display texts, and lists the starter items.
 */
package com.lorvevik.launch.data

data class CosmeticSample(
    val id: String,
    val category: CosmeticsCategory,
    val name: String,
    val description: String,
    val gameUse: String
)

/**
 * The six starter items, one per category in category order; their ids are the ones the cosmetics
 * mod draws.
 */
val cosmeticSamples = listOf(
    CosmeticSample("pet_amethyst_fox", CosmeticsCategory.PETS, "Ametist Tilki", "Mor tüylü küçük bir tilki.", "Yerde dururken yanında belirir."),
    CosmeticSample("cape_midnight", CosmeticsCategory.CAPES, "Gece Yarısı Pelerini", "Koyu mor bir pelerin.", "Sırtında pelerin olarak görünür."),
    CosmeticSample("animation_wave", CosmeticsCategory.ANIMATIONS, "El Sallama", "Selam veren bir el hareketi.", "Yerde kıpırdamadan dururken el sallarsın."),
    CosmeticSample("headphones_echo", CosmeticsCategory.HEADPHONES, "Yankı Kulaklık", "Turkuaz kapaklı bir kulaklık.", "Başında kulaklık olarak görünür."),
    CosmeticSample("wings_dusk", CosmeticsCategory.WINGS, "Alacakaranlık Kanatları", "Tüylü mor kanatlar.", "Sırtında görünür, elytra ile süzülürken gizlenir."),
    CosmeticSample("tail_comet", CosmeticsCategory.TAILS, "Kuyruklu Yıldız", "Beş renkli bir kuyruk.", "Belinin arkasından uzanır."),
)

val cosmeticSamplesById = cosmeticSamples.associateBy(CosmeticSample::id)
