/*
 * Parses a cosmetics JSON reply into a coin balance, the item list and the equipped item for each
 * category.
 */
package com.lorvevik.launch.data

import org.json.JSONObject

data class CosmeticsState(
    val coins: Long,
    val items: List<CosmeticsItem>,
    val equipped: Map<CosmeticsCategory, String?>,
) {
    companion object {
        /**
         * Throws JSONException when coins, items, equipped or any required item field is missing
         * or has the wrong type; only claimable may be absent, and then it reads false.
         */
        internal fun fromJson(json: JSONObject): CosmeticsState {
            val itemsJson = json.getJSONArray("items")
            val equippedJson = json.getJSONObject("equipped")
            // Every category gets an equipped entry, and an absent or non-string value becomes
            // null.
            return CosmeticsState(
                coins = json.getLong("coins"),
                items = (0 until itemsJson.length()).mapNotNull { index ->
                    val item = itemsJson.getJSONObject(index)
                    val categoryKey = item.getString("category")
                    // The id is read before the category check, so an item without an id fails the
                    // whole parse even if its category would be skipped.
                    val id = item.getString("id")
                    // Items of unknown categories are skipped
                    val category = CosmeticsCategory.entries
                        .find { it.key == categoryKey }
                        ?: return@mapNotNull null
                    CosmeticsItem(
                        id = id,
                        category = category,
                        name = item.getString("name"),
                        priceCoins = item.getLong("priceCoins"),
                        deliveryReady = item.getBoolean("deliveryReady"),
                        owned = item.getBoolean("owned"),
                        purchasable = item.getBoolean("purchasable"),
                        claimable = item.optBoolean("claimable"),
                    )
                },
                equipped = CosmeticsCategory.entries.associateWith { equippedJson.opt(it.key) as? String },
            )
        }
    }
}
