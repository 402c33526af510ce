/*
 * Validates an appearance access token parsed from JSON, then serializes it as ASCII key=value
 * lines for one player and origin. handoff rechecks expiry, origin shape and any UUID binding.
 */
package com.lorvevik.launch.game

import java.net.URI
import kotlin.math.min
import org.json.JSONObject

class GameAppearanceCredential private constructor(
    private val accessToken: String,
    private val expiresAt: Long,
    val boundUuid: String?
) {
    fun handoff(origin: String, playerUuid: String, now: Long): ByteArray {
        val url = URI(origin)
        val https = url.scheme == "https" && url.host != null && url.rawUserInfo == null &&
            url.rawPath.isEmpty() && url.rawQuery == null && url.rawFragment == null
        require(https && canonicalAppearanceUuid(playerUuid) == playerUuid && expiresAt > now &&
            (boundUuid == null || boundUuid == playerUuid))
        return buildString {
            appendLine("schema=1")
            appendLine("origin=$origin")
            appendLine("token=$accessToken")
            appendLine("expiresAt=$expiresAt")
            appendLine("playerUuid=$playerUuid")
        }.toByteArray(Charsets.US_ASCII)
    }

    companion object {
        private val tokenFormat = Regex("jg_[A-Za-z0-9_-]{43}")

        fun parse(json: JSONObject, now: Long): GameAppearanceCredential {
            val token = json.getString("accessToken")
            val lifetime = json.getInt("expiresIn")
            val expiry = json.getLong("expiresAt")
            require(tokenFormat.matches(token) && lifetime in 1..900 &&
                expiry > now && expiry <= now + 930_000)
            val uuid = if (json.isNull("minecraftUuid")) null else {
                requireNotNull(canonicalAppearanceUuid(json.getString("minecraftUuid")))
            }
            // Expiry is the earlier of expiresAt and now plus expiresIn seconds, e.g. now=0,
            // expiresIn=600, expiresAt=900000 gives 600000.
            return GameAppearanceCredential(token, min(expiry, now + lifetime * 1_000L), uuid)
        }
    }
}
