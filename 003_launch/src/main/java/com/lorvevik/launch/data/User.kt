/*
 * Models a user account read from a JSON object. Each field except membership is required, and a
 * missing one makes from throw.
 */
package com.lorvevik.launch.data

import org.json.JSONObject

data class User(
    val id: String,
    val nickname: String,
    val email: String,
    val joinedAt: String,
    val coins: Long,
    val vip: Boolean,
    val presence: String,
    val membership: String? = null
) {
    /**
     * A recognised membership wins, matched without regard to case. Otherwise the vip flag
     * decides, so membership "gold" with vip true gives "VIP".
     */
    val membershipLabel: String
        get() = when (membership?.lowercase()) { "vip_plus", "vip+" -> "VIP Plus"; "premium" -> "Premium"; "vip" -> "VIP"; else -> if (vip) "VIP" else "Standart" }
    companion object {
        /**
         * optString gives an empty string for a missing membership key, and ifBlank turns that
         * into null.
         */
        fun from(json: JSONObject) = User(
            id = json.getString("id"),
            nickname = json.getString("nickname"),
            email = json.getString("email"),
            joinedAt = json.getString("joinedAt"),
            coins = json.getLong("coins"),
            vip = json.getBoolean("vip"),
            presence = json.getString("presence"),
            membership = json.optString("membership").ifBlank { null }
        )
    }
}
