/*
 * Turns a profile JSON object into PlayerProfileDetails, tolerating some absent fields and failing
 * on others. Strings, likes, played servers and visitors become null when absent, while
 * canInteract, canEdit and the badge array must exist or org.json throws JSONException.
 */
package com.lorvevik.launch.data

import org.json.JSONObject

/**
 * Tam profil payload'u; rozetler oyun modu rozetleridir (`playstyleBadges`).
 */
data class PlayerProfileDetails(
    val minecraftUsername: String?,
    val minecraftUuid: String?,
    val membership: String?,
    val canInteract: Boolean,
    val canEdit: Boolean,
    val likes: ProfileLikes?,
    val playstyleBadges: Set<PlaystyleBadge>,
    val playedServers: PlayedServers?,
    /** null = payload'da yok. */
    val recentVisitors: List<ProfileVisitor>?,
) {
    companion object {
        /**
         * Reads each field straight from the payload, and every nested server and visitor entry
         * must carry all of its keys.
         */
        fun read(json: JSONObject): PlayerProfileDetails {
            val servers = json.optJSONObject("playedServers")
            val serverList = servers?.getJSONArray("servers")
            val visitors = json.optJSONArray("recentVisitors")
            // The as? String casts turn a missing key, a JSON null or a non-string value into null
            // instead of throwing.
            return PlayerProfileDetails(
                minecraftUsername = json.opt("minecraftUsername") as? String,
                minecraftUuid = json.opt("minecraftUuid") as? String,
                membership = json.opt("membership") as? String,
                canInteract = json.getBoolean("canInteract"),
                canEdit = json.getBoolean("canEdit"),
                likes = json.optJSONObject("likes")?.let { ProfileLikes.read(it) },
                playstyleBadges = PlaystyleBadge.read(json, "playstyleBadges"),
                playedServers =
                    if (servers != null && serverList != null) {
                        // Built only when playedServers is an object, which makes its servers
                        // array required; count is taken from the payload, not from the list size.
                        PlayedServers(
                            count = servers.getLong("count"),
                            servers =
                                (0 until serverList.length()).map { i ->
                                    val item = serverList.getJSONObject(i)
                                    ProfileServer(
                                        id = item.getString("id"),
                                        name = item.getString("name"),
                                    )
                                },
                        )
                    } else {
                        null
                    },
                recentVisitors =
                    visitors?.let { array ->
                        (0 until array.length()).map { i ->
                            val item = array.getJSONObject(i)
                            // visitedAt is null when the key is missing or JSON null; an empty
                            // recentVisitors array gives an empty list, not null.
                            ProfileVisitor(
                                userId = item.getString("userId"),
                                nickname = item.getString("nickname"),
                                visitedAt = if (item.isNull("visitedAt")) null else item.getLong("visitedAt"),
                            )
                        }
                    },
            )
        }
    }
}
