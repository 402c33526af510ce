/*
 * Categories shown in the collection screen, each with a Turkish label and at most one filter: a
 * cosmetics category, a wardrobe skin kind or a reward item kind.
 */
package com.lorvevik.launch.ui

import com.lorvevik.launch.data.CosmeticsCategory
import com.lorvevik.launch.data.RewardItemKind
import com.lorvevik.launch.data.WardrobeKind

internal enum class CollectionCategory(
    val label: String,
    val cosmetic: CosmeticsCategory? = null,
    val skin: WardrobeKind? = null,
    val reward: RewardItemKind? = null
) {
    /**
     * ALL_COSMETICS, LOCAL_ACCESSORIES and SHOP_SKINS set no filter, so they can only be told
     * apart by identity.
     */
    ALL_COSMETICS("Tüm kozmetikler"),
    PETS(CosmeticsCategory.PETS.label, cosmetic = CosmeticsCategory.PETS),
    CAPES(CosmeticsCategory.CAPES.label, cosmetic = CosmeticsCategory.CAPES),
    ANIMATIONS(CosmeticsCategory.ANIMATIONS.label, cosmetic = CosmeticsCategory.ANIMATIONS),
    HEADPHONES(CosmeticsCategory.HEADPHONES.label, cosmetic = CosmeticsCategory.HEADPHONES),
    WINGS(CosmeticsCategory.WINGS.label, cosmetic = CosmeticsCategory.WINGS),
    TAILS(CosmeticsCategory.TAILS.label, cosmetic = CosmeticsCategory.TAILS),
    LOCAL_ACCESSORIES("Yerel aksesuarlar"),
    REWARD_ACCESSORIES("Ödül aksesuarları", reward = RewardItemKind.ACCESSORY),
    SHOP_SKINS("Skinler"),
    NORMAL_SKINS("Normal skinler", skin = WardrobeKind.NORMAL),
    HD_SKINS("HD skinler", skin = WardrobeKind.HD),
    REWARD_SKINS("Ödül skinleri", reward = RewardItemKind.SKIN)
    ;

    /**
     * True for NORMAL_SKINS, HD_SKINS, REWARD_SKINS and SHOP_SKINS. It is false for
     * REWARD_ACCESSORIES even though it has a reward kind.
     */
    val inWardrobe: Boolean
        get() = skin != null || reward == RewardItemKind.SKIN || this == SHOP_SKINS
}
