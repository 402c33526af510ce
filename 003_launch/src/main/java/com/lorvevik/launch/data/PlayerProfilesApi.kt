/*
 * Builds request paths and bodies for the profile endpoints and sends them through
 * AccountApi.socialRequest, which returns a JSON object. The details call hands that object back
 * as it is, while the like and badge calls parse it into ProfileLikes or a badge set.
 */
package com.lorvevik.launch.data

import android.net.Uri
import org.json.JSONArray
import org.json.JSONObject

/**
 * Oyuncu profili uçları (ayrıntılar, beğeni, ziyaret, rozetler); istekler AccountApi üzerinden gider.
 */
class PlayerProfilesApi(private val account: AccountApi) {
    /** Profil ayrıntıları — kendi profili için `me/details`, diğeri `details`. */
    suspend fun details(
        userId: String?,
        nickname: String?,
        own: Boolean,
    ): JSONObject {
        // own wins over userId, and userId wins over nickname; values are percent-encoded, so
        // userId "a b" becomes details?userId=a%20b.
        val path =
            if (own) {
                "/v1/social/profile/me/details"
            } else if (userId != null) {
                "/v1/social/profile/details?userId=${Uri.encode(userId)}"
            } else {
                "/v1/social/profile/details?nickname=${Uri.encode(nickname)}"
            }
        return account.socialRequest("GET", path)
    }

    /** Beğeni aç/kapat — sunucunun döndürdüğü beğeni durumu. */
    suspend fun like(
        userId: String,
        liked: Boolean,
    ): ProfileLikes {
        // liked true sets the like with PUT, and false removes it with DELETE.
        val method = if (liked) "PUT" else "DELETE"
        val json =
            account.socialRequest(
                method,
                "/v1/social/profile/${Uri.encode(userId)}/like",
            )
        return ProfileLikes.read(json)
    }

    /** Ziyaret bildirimi; cevap kullanılmaz. */
    suspend fun visit(userId: String) {
        account.socialRequest(
            "POST",
            "/v1/social/profile/${Uri.encode(userId)}/visit",
        )
    }

    /** Rozet seti yazımı; sunucunun döndürdüğü set esas alınır. */
    suspend fun setBadges(badges: Set<PlaystyleBadge>): Set<PlaystyleBadge> {
        // Badges go out as an id array, so {PVP} becomes {"badgeIds":["pvp"]}; the reply is read
        // under the same key, which drops unknown ids.
        val body = JSONObject().put("badgeIds", JSONArray(badges.map { it.id }))
        val json = account.socialRequest("PUT", "/v1/social/profile/me/badges", body)
        return PlaystyleBadge.read(json, "badgeIds")
    }
}
