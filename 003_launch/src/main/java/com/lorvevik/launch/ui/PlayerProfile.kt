/*
 * Parses a player-profile JSON response into an immutable value for the UI. Identity, presence and
 * badges come from the top-level object, while status, rank and skin data come from the nested hub
 * object. Details are parsed by PlayerProfileDetails.read only when present.
 */
package com.lorvevik.launch.ui

import com.lorvevik.launch.data.PlayerProfileDetails
import com.lorvevik.launch.data.SocialPresence
import org.json.JSONObject

internal data class PlayerProfile(
    val userId: String?,
    val nickname: String,
    val launcherVerified: Boolean,
    val presence: String?,
    val badges: List<EarnedIcon>,
    val hubStatus: String,
    val rank: String?,
    val skinStatus: String,
    val descriptor: JSONObject?,
    val details: PlayerProfileDetails?,
) {
    /**
     * True only when a skin descriptor exists and its model is exactly slim, so a missing
     * descriptor counts as not slim.
     */
    val slim: Boolean get() = descriptor?.optString("model") == "slim"

    companion object {
        /**
         * Required fields use get calls, so a missing hub, badges array, nickname,
         * launcherVerified or hub status throws JSONException rather than giving a partial
         * profile. userId becomes null when it is absent or not a string.
         */
        fun read(response: JSONObject): PlayerProfile {
            val hub = response.getJSONObject("hub")
            val badges = response.getJSONArray("badges")
            // Presence keeps the label of the SocialPresence whose wireValue matches, or null when
            // none matches.
            return PlayerProfile(
                userId = response.opt("userId") as? String,
                nickname = response.getString("nickname"),
                launcherVerified = response.getBoolean("launcherVerified"),
                presence = SocialPresence.entries
                    .firstOrNull { it.wireValue == response.optString("presence") }
                    ?.label,
                badges = buildList(badges.length()) {
                    // Each badge needs all four string fields, and one missing field fails the
                    // whole read.
                    repeat(badges.length()) { index ->
                        val badge = badges.getJSONObject(index)
                        add(
                            EarnedIcon(
                                id = badge.getString("id"),
                                name = badge.getString("name"),
                                kind = badge.getString("kind"),
                                rarity = badge.getString("rarity"),
                            ),
                        )
                    }
                },
                hubStatus = hub.getString("status"),
                rank = hub.optJSONObject("rank")?.getString("label"),
                skinStatus = hub.optString("skinStatus"),
                descriptor = hub.optJSONObject("skin"),
                details = response.optJSONObject("details")?.let(PlayerProfileDetails::read),
            )
        }
    }
}
