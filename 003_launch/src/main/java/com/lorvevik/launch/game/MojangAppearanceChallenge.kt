/*
 * Checks a join challenge read from JSON and keeps only its server id and absolute expiry; parse
 * is the only way to build one, so every instance has passed these checks.
 */
package com.lorvevik.launch.game

import org.json.JSONObject

class MojangAppearanceChallenge private constructor(
    val serverId: String,
    val expiresAt: Long,
) {
    companion object {
        private val serverHash = Regex("[a-f0-9]{40}")

        fun parse(json: JSONObject, now: Long): MojangAppearanceChallenge {
            val serverId = json.getString("serverId")
            val expiresAt = json.getLong("expiresAt")
            // matches tests the whole string, so serverId must be exactly 40 lowercase hex
            // characters.
            require(serverHash.matches(serverId))
            val expiresIn = json.getInt("expiresIn")
            require(expiresIn in 1..45)
            // With now = 1,000, expiresAt is accepted from 1,001 to 51,000; expiresIn is only
            // range-checked and is not kept.
            require(
                expiresAt <= now + 50_000L &&
                    expiresAt >= now + 1L)
            return MojangAppearanceChallenge(serverId, expiresAt)
        }
    }
}
