/*
 * The starter cosmetics, one per category. Their ids are the ones the cosmetics mod draws, so the
 * launcher stages only these into the game's equipment file.
 */
package com.lorvevik.launch.data

val cosmeticSamples = listOf(
    CosmeticSample("pet_amethyst_fox", CosmeticsCategory.PETS, "Ametist tilki", "Yanında yürüyen mor bir tilki.", "Oyunda yerdeyken yanında durur."),
    CosmeticSample("cape_midnight", CosmeticsCategory.CAPES, "Gece yarısı pelerini", "Koyu lacivert bir pelerin.", "Oyunda sırtında görünür."),
    CosmeticSample("animation_wave", CosmeticsCategory.ANIMATIONS, "El sallama", "Selam veren bir dans.", "Oyunda kolların dalgalanır."),
    CosmeticSample("headphones_echo", CosmeticsCategory.HEADPHONES, "Yankı kulaklığı", "Başının üstünde bir kulaklık.", "Oyunda başında görünür."),
    CosmeticSample("wings_dusk", CosmeticsCategory.WINGS, "Alacakaranlık kanatları", "Sırtında iki kanat.", "Oyunda sırtında açılır."),
    CosmeticSample("tail_comet", CosmeticsCategory.TAILS, "Kuyruklu yıldız kuyruğu", "Arkanda parlayan bir kuyruk.", "Oyunda belinden sarkar."),
)

val cosmeticSamplesById = cosmeticSamples.associateBy(CosmeticSample::id)
