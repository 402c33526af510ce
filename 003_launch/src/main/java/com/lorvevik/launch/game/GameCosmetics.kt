/*
 * Writes the account's equipped cosmetics for one player into a properties file in the game
 * directory. stage reads the equipped map, encode turns it into ASCII lines, and replace writes
 * them through a temporary file and an atomic move. When the encoding is null, the file is deleted
 * instead.
 */
package com.lorvevik.launch.game

import android.content.Context
import com.lorvevik.launch.data.CosmeticPreferences
import com.lorvevik.launch.data.CosmeticsCategory
import com.lorvevik.launch.data.cosmeticSamplesById
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.UUID

internal object GameCosmetics {
    const val MOD_NAME = "jozz-cosmetics.jar"
    const val MOD_SHA256 = "e50f871b9e5d7a709f69a40d3b8223109a859ddf0b0934e70c80cd437cb2150f"
    const val MOD_ASSET = "cosmetics/$MOD_NAME.bin"

    private val gameUuid = Regex(
        "(?:[a-f0-9]{32}|[a-f0-9]{8}(?:-[a-f0-9]{4}){3}-[a-f0-9]{12})",
        RegexOption.IGNORE_CASE,
    )

    fun stage(context: Context, gameDirectory: File, minecraftUuid: String?, accountId: String?) {
        val equipped = CosmeticPreferences(context, accountId).equipped
        val equipment = File(gameDirectory, "config/jozz-cosmetics/equipment.properties")
        val bytes = encode(minecraftUuid, equipped)
        if (bytes == null) Files.deleteIfExists(equipment.toPath()) else replace(equipment, bytes)
    }

    /**
     * Returns null when the UUID is malformed or all zero, or when no equipped id fits its
     * category.
     */
    internal fun encode(minecraftUuid: String?, equipped: Map<CosmeticsCategory, String?>): ByteArray? {
        val playerUuid = minecraftUuid?.takeIf(gameUuid::matches)
            ?.replace("-", "")
            ?.let { raw ->
                val uuid = UUID.fromString(
                    "${raw.substring(0, 8)}-${raw.substring(8, 12)}-${raw.substring(12, 16)}-${raw.substring(16, 20)}-${raw.substring(20)}"
                )
                // The playerUuid that gets written is UUID.toString, which is lowercase and
                // dashed.
                uuid.takeIf { it.mostSignificantBits != 0L || it.leastSignificantBits != 0L }
            } ?: return null
        val rows = CosmeticsCategory.entries.mapNotNull { category ->
            equipped[category]?.takeIf { cosmeticSamplesById[it]?.category == category }
                ?.let { "${category.key}=$it" }
        }
        if (rows.isEmpty()) return null
        // Rows follow CosmeticsCategory.entries order; the output is schema=1, then
        // playerUuid=..., then category.key=id lines, each ending in a newline.
        return listOf("schema=1", "playerUuid=$playerUuid", *rows.toTypedArray())
            .joinToString("\n", postfix = "\n")
            .toByteArray(Charsets.US_ASCII)
    }

    private fun replace(destination: File, bytes: ByteArray) {
        val directory = requireNotNull(destination.parentFile)
        Files.createDirectories(directory.toPath())
        // The temporary file is created beside the destination so that ATOMIC_MOVE stays on one
        // file system.
        val temporary = Files.createTempFile(directory.toPath(), ".cosmetics-", ".tmp")
        // The finally removes the temporary file if the write or the move fails.
        try {
            Files.write(temporary, bytes)
            Files.move(temporary, destination.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
        } finally { Files.deleteIfExists(temporary) }
    }
}
