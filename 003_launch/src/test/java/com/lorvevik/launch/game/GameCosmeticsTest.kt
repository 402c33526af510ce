/*
 * Checks that GameCosmetics.stage turns an account's equipped cosmetics into the mod's equipment
 * file, and deletes that file when nothing is left to write. It also checks that each SHA-256 pin
 * in code matches the bundled asset it guards, including the pins read from the GameInstaller
 * source by a regex.
 */
package com.lorvevik.launch.game

import com.lorvevik.launch.data.CosmeticPreferences
import com.lorvevik.launch.data.CosmeticsCategory
import java.io.File
import java.security.MessageDigest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class GameCosmeticsTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun stagesTheEquippedStarterItemsForTheMod() {
        val game = File(app.filesDir, "game")
        val equipment = File(game, "config/jozz-cosmetics/equipment.properties")
        val preferences = CosmeticPreferences(app, "a1")
        preferences.equipped = mapOf(CosmeticsCategory.CAPES to "cape_midnight", CosmeticsCategory.PETS to "wings_dusk")
        GameCosmetics.stage(app, game, "0123456789ABCDEF0123456789abcdef", "a1")
        // The uppercase 32-digit hex id comes out lowercase in 8-4-4-4-12 groups. Only the capes
        // line is written; the PETS item is absent.
        assertEquals("schema=1\nplayerUuid=01234567-89ab-cdef-0123-456789abcdef\ncapes=cape_midnight\n", equipment.readText())
        preferences.equipped = emptyMap()
        GameCosmetics.stage(app, game, "0123456789ABCDEF0123456789abcdef", "a1")
        // With nothing equipped, the file is removed rather than left empty.
        assertFalse(equipment.exists())
    }

    @OptIn(ExperimentalStdlibApi::class)
    private fun sha256(asset: String) = MessageDigest.getInstance("SHA-256").digest(app.assets.open(asset).use { it.readBytes() }).toHexString()

    /** The pins (GameCosmetics and the two literals where GameInstaller stages the jars) follow the bundled mods. */
    @Test
    fun pinsMatchTheBundledModJars() {
        assertEquals(sha256(GameCosmetics.MOD_ASSET), GameCosmetics.MOD_SHA256)
        // The path is relative to the working directory, which must be the module folder. Each
        // regex match maps the opened asset to the hash written just before it.
        val installer = File("src/main/java/com/lorvevik/launch/game/GameInstaller.kt").readText()
        val pins = Regex("""ExpectedFile\("(\w+)", algorithm = "SHA-256"\),\s+cache,\s+\) \{ partial ->\s+context\.assets\.open\("([^"]+)"\)""")
            .findAll(installer).associate { it.groupValues[2] to it.groupValues[1] }
        assertEquals(listOf("jozz-game-login.jar.bin", GameCosmetics.MOD_ASSET).associateWith(::sha256), pins)
    }

    /** The loader's libraries that the registry serves are bundled under the names GameInstaller opens, as pinned. */
    @Test
    fun pinsMatchTheBundledLoaderLibraries() {
        // Intermediary and fabric-loader are left out, and exactly six libraries remain. A path
        // ending in x.jar is checked against fabric-libraries/x.jar.bin.
        val served = ManagedMods.libraries.filterNot { "/intermediary/" in it.path || "/fabric-loader/" in it.path }
        assertEquals(6, served.size)
        served.forEach { assertEquals(it.path, it.expected.hash, sha256("fabric-libraries/${File(it.path).name}.bin")) }
    }
}
