/*
 * Builds a wardrobe key and tier from a signed-in user, or, when there is none, from a non-blank
 * local profile name.
 */
package com.lorvevik.launch.data

data class WardrobeAccount(
    val key: String,
    val tier: WardrobeTier,
) {
    companion object {
        fun from(user: User?, hubProfile: HubProfile?, localProfile: String?): WardrobeAccount? {
            // A hub profile counts only when its status is READY; otherwise its rank is ignored.
            val profile = hubProfile?.takeIf { it.status == HubProfileStatus.READY }
            // When both are non-null, rankId is used instead of rank.
            val rank = profile?.rankId ?: profile?.rank
            if (user != null) {
                val baseTier = if (user.vip) WardrobeTier.VIP else WardrobeTier.STANDARD
                // The tier is the greatest of the three by WardrobeTier's ordering; for example, a
                // non-VIP user whose membership is "mvp+" gets TOP_VIP.
                return WardrobeAccount(
                    key = "account:${user.id}",
                    tier = maxOf(baseTier, tier(user.membership), tier(rank)),
                )
            }
            // A null or blank local profile gives null; lowercasing makes case variants of a name
            // share one key.
            return localProfile
                ?.takeIf { it.isNotBlank() }
                ?.let { WardrobeAccount(key = "local:${it.lowercase()}", tier = WardrobeTier.STANDARD) }
        }

        // Maps a membership or rank name to a wardrobe tier; unknown names fall back to STANDARD.
        private fun tier(rank: String?): WardrobeTier =
            when (rank?.trim()?.lowercase()) {
                "vip", "vipplus", "vip-plus", "vip_plus", "vip plus", "vip+" -> WardrobeTier.VIP
                "mvip", "mvipplus", "mvip-plus", "mvip_plus", "mvip plus", "mvip+",
                "mvp", "mvpplus", "mvp-plus", "mvp_plus", "mvp plus", "mvp+", "premium" -> WardrobeTier.TOP_VIP
                else -> WardrobeTier.STANDARD
            }
    }
}
