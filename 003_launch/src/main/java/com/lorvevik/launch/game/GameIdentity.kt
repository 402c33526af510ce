/*
 * Holds a player's name, UUID and session fields. offline builds an identity from a typed name,
 * where the same name always yields the same UUID.
 */
package com.lorvevik.launch.game

import java.util.UUID

class GameIdentity(
    val name: String,
    val uuid: String,
    val token: String = "0",
    val xuid: String = "0",
    val clientId: String = "",
    val microsoft: Boolean = false
) {
    companion object {
        fun offline(raw: String): GameIdentity {
            val name = raw.trim()
            // The check runs after trimming and allows only 3 to 16 ASCII letters, digits or
            // underscores.
            require(name.matches(Regex("[A-Za-z0-9_]{3,16}"))) { "Oyuncu adı 3–16 harf, rakam veya alt çizgi içermeli." }
            // nameUUIDFromBytes gives a name-based MD5 UUID, so the result depends only on the
            // trimmed name.
            val uuid = UUID.nameUUIDFromBytes("OfflinePlayer:$name".toByteArray(Charsets.UTF_8))
            return GameIdentity(name, uuid.toString())
        }

        fun demo() = GameIdentity("Demo.Player", "00000000-0000-0000-0000-000000000000")
    }
}
