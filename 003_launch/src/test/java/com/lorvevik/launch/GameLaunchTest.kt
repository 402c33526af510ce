/*
 * Tests getting the game ready and started: the Play flow on Wi-Fi and on mobile data, the
 * verified-file cache and runtime receipt, the engine's report of loaded managed mods, and the
 * login and appearance handoffs to the game. The network is set through Robolectric's
 * ConnectivityManager shadow. Game files come from a temporary folder named by the jozz.gameFiles
 * system property, so a launch stops at the version file's check. File identity for the cache and
 * the receipt comes from stamp, which reads unix attributes of real files.
 */
package com.lorvevik.launch

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.lorvevik.launch.game.ExpectedFile
import com.lorvevik.launch.game.FileStamp
import com.lorvevik.launch.game.GameAppearanceHandoff
import com.lorvevik.launch.game.GameIdentity
import com.lorvevik.launch.game.GameInstaller
import com.lorvevik.launch.game.GameLoginHandoff
import com.lorvevik.launch.game.ManagedMods
import com.lorvevik.launch.game.RuntimeReceipt
import com.lorvevik.launch.game.VerifiedFileCache
import com.lorvevik.stubs.server.StubServer
import java.io.DataInputStream
import java.io.File
import java.net.Socket
import java.nio.file.Files
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import net.kdt.pojavlaunch.JozzEngineBridge
import net.kdt.pojavlaunch.JozzGameActivity
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream
import org.apache.commons.compress.compressors.xz.XZCompressorOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Installing and starting the game, as far as it runs without the game maker's own files. */
@RunWith(RobolectricTestRunner::class)
class GameLaunchTest {
    /**
     * A new folder for each test, deleted afterwards. It holds the served game files, the cache's
     * receipts and the archives built here.
     */
    @get:Rule val folder = TemporaryFolder()
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var screen: LauncherScreen
    /**
     * Read anew on each access, so waits always see the model's latest state.
     */
    private val state get() = screen.model.state.value

    /** The device's network: Wi-Fi or mobile data. */
    private fun network(transport: Int) {
        val manager = app.getSystemService(ConnectivityManager::class.java)!!
        // Replaces the active network's capabilities with a set that carries only the given
        // transport.
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, ShadowNetworkCapabilities.newInstance().apply { shadowOf(this).addTransportType(transport) })
    }

    private fun playingLocally() {
        screen = LauncherScreen()
        screen.type("Yerel profil adı", "Gezgin")
        screen.click("Gezgin olarak devam et")
        screen.waitUntil("the home screen") { screen.shows("Merhaba, Gezgin") }
        // The game host serves a version file that is not the maker's: it can't pass the pin.
        System.setProperty("jozz.gameFiles", folder.root.path)
        // The parent folders are made first, since writeText does not create them.
        File(folder.root, "piston-meta.mojang.com/v1/packages/35f8a9bc4874e2c95e51b3ad21e043a33776f7c2/1.21.11.json")
            .apply { parentFile!!.mkdirs() }.writeText("{\"javaVersion\":{\"majorVersion\":21}}")
    }

    @Test
    fun fetchesTheVersionFromTheGameHostAndReportsTheFileThatFailsItsPin() {
        playingLocally()
        network(NetworkCapabilities.TRANSPORT_WIFI)
        screen.click("Oyna")
        // A run has finished once no progress remains and a message has been set.
        screen.waitUntil("the report") { state.gameProgress == null && state.message != null }
        assertEquals("Dosya doğrulaması başarısız: 1.21.11.json", state.message)
    }

    @Test
    fun refusesMobileDataWhenDownloadsAreWifiOnlyAndStopsWhenAsked() {
        playingLocally()
        network(NetworkCapabilities.TRANSPORT_CELLULAR)
        screen.click("Oyna")
        screen.waitUntil("the refusal") { state.gameProgress == null && state.message != null }
        assertEquals("Sürüm bilgisi indirmek için internet gerekiyor.", state.message)

        // On Wi-Fi the run fetches the version file; "Durdur" stops it before the file is in.
        network(NetworkCapabilities.TRANSPORT_WIFI)
        // On Wi-Fi the same run is started directly through the model, without the Play button.
        screen.model.launchGame()
        screen.model.cancelGame()
        screen.waitUntil("the stop") { state.gameProgress == null }
        assertEquals("Hazırlık durduruldu. Doğrulanmış dosyalar sonraki deneme için saklandı.", state.message)
    }

    private fun stamp(file: File): FileStamp? {
        // Returns null for a missing file or a directory, so the cache and receipt see no stamp
        // for it.
        if (!file.isFile) return null
        // Reads size, modification time, change time, device and inode in one call; the unix
        // attribute view exists only where the platform supports it.
        val unix = Files.readAttributes(file.toPath(), "unix:size,lastModifiedTime,ctime,dev,ino")
        fun time(key: String) = (unix[key] as java.nio.file.attribute.FileTime).to(java.util.concurrent.TimeUnit.NANOSECONDS)
        // A change to any of these makes a different stamp. For example, appending one character
        // raises the size by one and moves ctime.
        return FileStamp(unix["size"] as Long, time("lastModifiedTime"), time("ctime"), unix["dev"] as Long, unix["ino"] as Long)
    }

    /**
     * Lowercase hex with two digits per byte, so a 32-byte digest gives 64 characters.
     */
    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    @Test
    fun verifiesFilesAgainstTheirPinsAndKeepsTheRuntimeReceipt() = runBlocking {
        val cache = VerifiedFileCache(folder.newFile("receipts"), ::stamp)
        val bytes = "oyun dosyası".toByteArray()
        val target = File(folder.root, "game/file.bin")
        target.parentFile!!.mkdirs()
        // Each install gets its own new partial file holding the same bytes.
        fun partial() = folder.newFile().apply { writeBytes(bytes) }
        // Three installs of the same bytes: first with a size one byte too large, then with the
        // hash of other bytes, then with both correct. Only the last is accepted.
        assertFalse(cache.install(partial(), target, ExpectedFile(sha256(bytes), bytes.size + 1L, "SHA-256")))
        assertFalse(cache.install(partial(), target, ExpectedFile(sha256("başka".toByteArray()), bytes.size.toLong(), "SHA-256")))
        assertTrue(cache.install(partial(), target, ExpectedFile(sha256(bytes), bytes.size.toLong(), "SHA-256")))

        // The Java runtime: unpacked by the engine, then its receipt stands until a file changes.
        JozzEngineBridge.initialize(app)
        // The runtime files the receipt covers. Each archive entry holds its own name as content,
        // so an entry's size equals its name's length.
        val markers = listOf("release", "lib/modules", "lib/jvm.cfg", "lib/server/libjvm.so", "lib/libjli.so", "lib/libjava.so",
            "lib/libverify.so", "lib/libnet.so", "lib/libnio.so", "lib/libzip.so")
        val archive = folder.newFile("jre.tar.xz")
        TarArchiveOutputStream(XZCompressorOutputStream(archive.outputStream())).use { tar ->
            markers.forEach { name ->
                tar.putArchiveEntry(TarArchiveEntry(name).apply { size = name.length.toLong() })
                tar.write(name.toByteArray())
                tar.closeArchiveEntry()
            }
        }
        JozzEngineBridge.installRuntime(archive)
        val files = markers.map { File(JozzEngineBridge.runtimeDirectory(), it) }
        val receipt = RuntimeReceipt(File(JozzEngineBridge.runtimeDirectory(), "jozz-runtime.receipt"), ::stamp)
        // The receipt is recorded under the key abc and matches at once. It stops matching after
        // files[3], lib/server/libjvm.so, gets one character appended, which changes its size.
        receipt.record("abc", files)
        assertTrue(receipt.matches("abc", files))
        files[3].appendText("!")
        assertFalse(receipt.matches("abc", files))
    }

    @Test
    fun theModStatusShowsWhatTheEngineLoaded() = runBlocking {
        JozzEngineBridge.initialize(app)
        assertEquals(2_910, ManagedMods.profileBytes().size)
        val api = File(folder.root, "fabric-api.jar")
        ZipOutputStream(api.outputStream()).use { jar ->
            jar.putNextEntry(ZipEntry("fabric.mod.json"))
            jar.write("{\"id\":\"fabric-api\",\"version\":\"0.141.6+1.21.11\"}".toByteArray())
        }
        // The returned intent must target JozzGameActivity; the jar built above is added as the
        // one Fabric mod to load.
        val intent = JozzEngineBridge.prepareGame(app, ManagedMods.PROFILE_ID, 2048, "Gezgin", "0".repeat(32), "", null, null, false, null)
            .putStringArrayListExtra("jozz_fabric_mods", arrayListOf(api.path))
        assertEquals(JozzGameActivity::class.java.name, intent.component!!.className)
        // Starting the activity with that intent is what lets the engine load the mod. Afterwards
        // fabric-api reports initialized but not installed, and getValue fails the test if no
        // status exists for it.
        Robolectric.buildActivity(JozzGameActivity::class.java, intent).setup()
        val status = GameInstaller(app).managedModStatuses().getValue("fabric-api")
        assertTrue(status.initialized)
        assertFalse(status.installed)
    }

    @Test
    fun handsTheGameItsLoginProofAndAppearanceSession() {
        screen = LauncherScreen()
        // The nickname is "oyuncu" plus up to six digits from the clock, at most 12 characters.
        val nick = "oyuncu${System.nanoTime() % 1_000_000}"
        screen.click("Hesap oluştur")
        screen.type("Oyuncu adı", nick)
        screen.type("E-posta", "$nick@mail.example")
        screen.type("Şifre", "gizli-Sifre1")
        screen.type("Şifre (tekrar)", "gizli-Sifre1")
        screen.click("Hesap oluştur")
        // Sign-up has finished once the auth panel is back on login and the model is no longer
        // busy.
        screen.waitUntil("the sign-up") { state.authPanel == "login" && !state.busy }
        openMailedLink("$nick@mail.example")
        screen.type("Oyuncu adı veya e-posta", nick)
        screen.type("Şifre", "gizli-Sifre1")
        screen.click("Giriş yap")
        screen.waitUntil("the shell") { state.user != null }
        val user = state.user!!

        // As the view model hands them to the game after preparing it.
        val handoff = GameLoginHandoff.start { GameLoginProofRequest(screen.model, user)(it) }!!
        val challenge = "c".repeat(43) + "." + System.currentTimeMillis() + "." + nick + ".1." + "ab".repeat(32)
        // The handoff string has the form port:secret. The test connects to that port on loopback,
        // writes the secret, a single length byte and the challenge, then reads the proof until
        // the socket closes. One byte limits the challenge's length; here it is at most
        // 43+1+13+1+12+3+64 = 137 characters.
        val proof = Socket("127.0.0.1", handoff.substringBefore(':').toInt()).use { socket ->
            socket.soTimeout = 10_000
            socket.getOutputStream().write(handoff.substringAfter(':').toByteArray() + byteArrayOf(challenge.length.toByte()) + challenge.toByteArray())
            DataInputStream(socket.getInputStream()).readBytes().toString(Charsets.US_ASCII)
        }
        GameLoginHandoff.stop()
        // StubServer checks that the returned proof is valid for this exact challenge.
        assertTrue(StubServer.gameLoginProofValid(challenge, proof))

        val identity = GameIdentity.offline(nick)
        // Runs the writer in this runBlocking scope for the offline identity, using the API's
        // appearance origin. The session file is expected in the cache folder.
        runBlocking { AppearanceHandoffWriter(screen.model, user, identity, identity.uuid, this, screen.model.api.appearanceOrigin!!)() }
        val session = File(app.cacheDir, "jozz-appearance-session.properties").readText()
        // The session must hold a token starting with jg_ and the identity's UUID; on failure, the
        // file's contents become the assertion message.
        assertTrue(session, session.contains("token=jg_") && session.contains("playerUuid=${identity.uuid}"))
        // clear must leave no session file behind.
        GameAppearanceHandoff(app.cacheDir).clear()
        assertNull(File(app.cacheDir, "jozz-appearance-session.properties").takeIf(File::exists))
    }
}
