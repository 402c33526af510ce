/*
 * Reward categories, each matched by its exact key in the catalog JSON.
 */
package com.lorvevik.launch.data

enum class RewardItemKind(val key: String) {
  SKIN("skin"),
  ACCESSORY("accessory"),
}
