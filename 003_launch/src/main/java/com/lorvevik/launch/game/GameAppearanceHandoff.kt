/*
 * Writes the credential handoff to a fixed cache file, or deletes it; write goes through a temp
 * file that is moved over the destination atomically. The credential comes from AccountApi, which
 * tries a bound session first and falls back to a viewer one; canonicalAppearanceUuid separately
 * normalizes UUID text.
 */
package com.lorvevik.launch.game

import com.lorvevik.launch.data.AccountApi
import com.lorvevik.launch.data.ApiFailure
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlin.io.path.deleteIfExists
import org.json.JSONObject

class GameAppearanceHandoff(cacheDirectory: File) {
    private val destination = File(cacheDirectory, "jozz-appearance-session.properties")

    fun clear() {
        destination.toPath().deleteIfExists()
    }

    fun write(
        credential: GameAppearanceCredential,
        origin: String,
        playerUuid: String,
        now: Long = System.currentTimeMillis()
    ) {
        val bytes = credential.handoff(origin, playerUuid, now)
        val directory = checkNotNull(destination.parentFile).toPath().also { Files.createDirectories(it) }
        // The temp file shares the destination's directory so the atomic move stays on one file
        // system.
        val temp = Files.createTempFile(directory, ".jozz-appearance-", ".tmp")
        try {
            Files.write(temp, bytes)
            Files.move(
                temp,
                destination.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING
            )
        } finally {
            // After a successful move the temp path is gone; otherwise this removes the leftover.
            temp.deleteIfExists()
        }
    }
}

private val appearanceUuidPattern = Regex(
    "(?:[0-9a-f]{32}|[0-9a-f]{8}(?:-[0-9a-f]{4}){3}-[0-9a-f]{12})",
    RegexOption.IGNORE_CASE,
)

/**
 * Strips dashes, lowercases, rejects text whose digits are all zero, then re-dashes:
 * ABCDEF0123456789ABCDEF0123456789 gives abcdef01-2345-6789-abcd-ef0123456789.
 */
internal fun canonicalAppearanceUuid(value: String): String? =
    value.takeIf(appearanceUuidPattern::matches)?.replace("-", "")?.lowercase()
        ?.takeIf { it.any { hex -> hex != '0' } }?.let { hex ->
            "${hex.substring(0, 8)}-${hex.substring(8, 12)}-${hex.substring(12, 16)}-${hex.substring(16, 20)}-${hex.substring(20)}"
        }

internal suspend fun AccountApi.appearanceCredential(
    userId: String,
    launcherName: String?,
    game: GameIdentity,
    uuid: String?,
    mojang: MojangAppearanceProof = MojangAppearanceProof(),
): GameAppearanceCredential {
    // Microsoft identities take precedence; otherwise a name equal to launcherName selects authme.
    val kind = when { game.microsoft -> "microsoft"; game.name == launcherName -> "authme"; else -> "viewer" }
    if (kind != "viewer") {
        // A refused or unreachable bound session falls back to a viewer session.
        val session: JSONObject? = try {
            val serverId = if (game.microsoft) {
                // The join runs before the session request, so the serverId sent belongs to a
                // challenge already joined.
                val challenge = MojangAppearanceChallenge.parse(requestAppearanceChallenge(userId, game.name), System.currentTimeMillis())
                mojang.join(challenge, game)
                challenge.serverId
            } else null
            issueAppearanceSession(userId, kind, serverId)
        } catch (failure: ApiFailure) {
            // Only these statuses fall back; any other ApiFailure propagates to the caller.
            if (failure.status !in setOf(403, 404, 409, 422, 503)) throw failure
            null
        } catch (ignored: IOException) {
            null
        }
        val bound = session?.let { GameAppearanceCredential.parse(it, System.currentTimeMillis()) }
        // The bound credential is returned only when its boundUuid equals the requested uuid.
        if (bound != null && bound.boundUuid == uuid) return bound
    }
    val viewer = GameAppearanceCredential.parse(issueAppearanceSession(userId, "viewer"), System.currentTimeMillis())
    // Throws IllegalArgumentException if the viewer credential carries a boundUuid.
    require(viewer.boundUuid == null)
    return viewer
}
