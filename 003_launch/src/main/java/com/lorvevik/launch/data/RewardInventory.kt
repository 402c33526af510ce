/*
 * Matches the owned ids in the inventory against the reward catalog. Returns the owned items as
 * OwnedReward, in catalog order.
 */
package com.lorvevik.launch.data

import org.json.JSONArray
import org.json.JSONObject

internal fun readOwnedRewards(
  inventory: JSONArray,
  catalog: JSONArray,
): List<OwnedReward> {
  val ids = (0 until inventory.length()).map(inventory::getString).toSet()
  return (0 until catalog.length()).mapNotNull { index ->
    val item = catalog.getJSONObject(index)
    val id = item.getString("id")
    if (id !in ids) return@mapNotNull null
    val kindText = item.getString("kind")
    // An item whose kind has no matching key is dropped. For example, inventory ["a"] with catalog
    // entry a of kind "hat" yields an empty list.
    val kind = RewardItemKind.entries.firstOrNull { it.key == kindText } ?: return@mapNotNull null
    OwnedReward(
      id = id,
      name = item.getString("name"),
      kind = kind,
      rarity = item.getString("rarity"),
    )
  }
}
