/*
 * Writes the credential handoff to a fixed cache file, or deletes it; write goes through a temp
 * file that is moved over the destination atomically.
 */
package com.lorvevik.launch.game

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlin.io.path.deleteIfExists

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
