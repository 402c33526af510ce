/*
 * Prepares a modded game install and returns the launch Intent for it, and also reports the state
 * of catalog mods. Every entry point runs through withVerifiedFiles, which holds one process-wide
 * lock on the IO dispatcher and shares a VerifiedFileCache whose receipts are saved afterwards,
 * even on failure. prepareVerified works in a fixed order: it fetches the pinned version metadata
 * and asset index, collects client, logging, library and asset downloads, and fetches only files
 * whose receipts don't match. It then stages the managed mod-loader profile, user mods, optional
 * shader packs, the Java runtime, options, skins and cosmetics before calling the engine bridge.
 * Every file lands through a temporary ".part" file that the cache verifies and installs, and
 * every path is confined by child.
 */
package com.lorvevik.launch.game

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.StatFs
import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import com.lorvevik.launch.data.AppearanceStore
import com.lorvevik.launch.data.ContentKind
import com.lorvevik.launch.data.ContentLibraryStore
import com.lorvevik.launch.data.validContentFileName
import net.kdt.pojavlaunch.JozzEngineBridge
import net.kdt.pojavlaunch.JozzInternalResources
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONException
import org.json.JSONObject
import java.io.DataInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.StandardCopyOption
import java.security.DigestOutputStream
import java.security.MessageDigest
import java.util.Properties
import java.util.concurrent.TimeUnit
import java.util.zip.ZipFile
import kotlin.text.Charsets
import kotlin.text.toHexString
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Owns one HTTP client per instance, so cancelDownloads only affects downloads started through the
 * same instance.
 */
class GameInstaller(private val context: Context) {
    /**
     * One file to fetch: its HTTPS source, its confined target path, and the hash and size that
     * the cache checks it against.
     */
    private data class Download(val url: String, val file: File, val expected: ExpectedFile)

    /**
     * A single transfer may run for up to four minutes overall, even when each read returns within
     * its 30-second timeout.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(25, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .callTimeout(4, TimeUnit.MINUTES)
        .build()
    /**
     * Root of the game tree, resolved once. Every target path is built under it through child.
     */
    private val game = JozzEngineBridge.gameDirectory()

    /**
     * Cancels the queued and running calls of this instance's HTTP client. A fetch that is running
     * sees the cancellation as an IOException.
     */
    fun cancelDownloads() {
        client.dispatcher.cancelAll()
    }

    /**
     * For each catalog mod, reports whether its jar passes the cache check and whether the install
     * properties record the expected game, loader and mod versions.
     */
    internal suspend fun managedModStatuses(): Map<String, ManagedModStatus> = withVerifiedFiles { cache ->
        val root = child(context.noBackupFilesDir, ManagedMods.PRIVATE_DIRECTORY)
        // If the properties file is missing, unreadable or malformed, it is treated as empty, so
        // every mod then reads as not installed.
        val installed = Properties().apply {
            try {
                FileInputStream(File(context.noBackupFilesDir, "jozz-fabric-client.properties")).use(::load)
            } catch (_: IOException) {
                clear()
            } catch (_: IllegalArgumentException) {
                clear()
            }
        }
        // The installed flag holds only when all three properties match exactly. A jar can be
        // present without being recorded as installed, and the reverse is also possible.
        ManagedMods.catalogMods.associate { mod ->
            mod.id to ManagedModStatus(
                cache.matches(child(root, mod.pin.path), mod.pin.expected),
                installed.getProperty("minecraft") == "1.21.11" &&
                    installed.getProperty("fabricloader") == "0.18.6" &&
                    installed.getProperty(mod.id) == mod.version,
            )
        }
    }

    /**
     * Public entry point. It serializes with every other prepare or status call and keeps one
     * receipt cache for the whole run.
     */
    internal suspend fun prepare(
        heapMiB: Int,
        wifiOnly: Boolean,
        identity: GameIdentity,
        server: String?,
        includeUserMods: Boolean = true,
        experimentalShaders: Boolean = false,
        cosmeticsAccountId: String? = null,
        appearance: suspend () -> GameAppearance,
        report: (GameProgress) -> Unit,
    ): Intent = withVerifiedFiles { cache ->
        prepareVerified(
            heapMiB,
            wifiOnly,
            identity,
            server,
            includeUserMods,
            experimentalShaders,
            cosmeticsAccountId,
            appearance,
            report,
            cache,
        )
    }

    /**
     * Steps run in a fixed order: checks, metadata, game files, mod profile, runtime, then launch
     * extras. Cancellation is checked between the heavy stages so that a cancelled launch stops
     * early.
     */
    private suspend fun prepareVerified(
        heapMiB: Int,
        wifiOnly: Boolean,
        identity: GameIdentity,
        server: String?,
        includeUserMods: Boolean,
        experimentalShaders: Boolean,
        cosmeticsAccountId: String?,
        appearance: suspend () -> GameAppearance,
        report: (GameProgress) -> Unit,
        cache: VerifiedFileCache,
    ): Intent {
        // Only 64-bit devices are accepted. This runs before anything is written to disk.
        require(Build.SUPPORTED_ABIS.any { it == "arm64-v8a" || it == "x86_64" }) { "Bu sürüm 64 bit Android gerektirir." }
        // error throws IllegalStateException with the support message. A null result lets the run
        // continue.
        if (experimentalShaders) shaderSupportError(context)?.let(::error)
        game.mkdirs()
        // Network state is sampled once per run. A run with nothing missing never needs it,
        // because downloadFiles checks this flag only when there is something to fetch.
        val allowed = networkAllowed(wifiOnly)
        report(GameProgress("Oyun dosyaları kontrol ediliyor", null, "Minecraft Java $VERSION · ${identity.name}"))
        // The metadata download is pinned by SHA-1, so the JSON parsed next always matches that
        // pinned version.
        val meta = baseMetadata()
        ensureDownloaded(meta, allowed, cache, report, "Sürüm bilgisi")
        val metadata = JSONObject(meta.file.readText())
        // The rest of the setup assumes a Java 21 runtime. Any other major version aborts the run
        // with IllegalStateException.
        check(metadata.getJSONObject("javaVersion").getInt("majorVersion") == 21)
        val assetIndex = metadata.getJSONObject("assetIndex")
        val indexFile = child(game, "assets/indexes/${assetIndex.getString("id")}.json")
        // The asset index has to be on disk before its object list can be read further down.
        ensureDownloaded(descriptor(assetIndex, indexFile), allowed, cache, report, "Varlık dizini")

        val downloads = mutableListOf<Download>()
        // The vanilla client jar descriptor, which is later copied into the mod-loader version
        // folder.
        val clientJar = vanillaClient(metadata)
        downloads.add(clientJar)
        val logging = metadata.getJSONObject("logging").getJSONObject("client").getJSONObject("file")
        downloads.add(descriptor(logging, child(game, logging.getString("id"))))
        val libraries = metadata.getJSONArray("libraries")
        for (index in 0 until libraries.length()) {
            val library = libraries.getJSONObject(index)
            // Native-classifier libraries and libraries whose rules don't allow Linux are skipped.
            // Libraries with no artifact block are skipped as well.
            if (library.getString("name").contains(":natives-") || !allowedOnLinux(library)) continue
            val artifact = library.optJSONObject("downloads")?.optJSONObject("artifact") ?: continue
            downloads.add(descriptor(artifact, child(game, "libraries/${artifact.getString("path")}")))
        }
        val objects = JSONObject(indexFile.readText()).getJSONObject("objects")
        val objectRoot = child(game, "assets/objects")
        val parents = mutableMapOf<String, File>()
        // The object list can hold thousands of entries, so cancellation is checked on every
        // entry.
        objects.keys().forEach { name ->
            currentCoroutineContext().ensureActive()
            val record = objects.getJSONObject(name)
            val hash = record.getString("hash")
            val expected = ExpectedFile(hash, record.getLong("size"))
            // Objects are sharded by the first two hex characters of their hash, so hash "ab12…"
            // goes to assets/objects/ab/ab12…. Each shard directory is resolved through child only
            // once.
            val parent = parents.getOrPut(hash.take(2)) { child(objectRoot, hash.take(2)) }
            downloads.add(Download("https://resources.download.minecraft.net/${hash.take(2)}/$hash", File(parent, hash), expected))
        }
        // Duplicate targets are dropped by path, and the first descriptor for each path wins.
        val unique = downloads.distinctBy { item -> item.file.path }
        val missing = mutableListOf<Download>()
        report(GameProgress("Oyun dosyaları kontrol ediliyor", 0f, "0 / ${unique.size} dosya"))
        unique.forEachIndexed { index, item ->
            if (!cache.matches(item.file, item.expected)) missing.add(item)
            // Progress is throttled to every 100 files plus the final one. For 250 files, reports
            // go out at 100, 200 and 250.
            if ((index + 1) % 100 == 0 || index + 1 == unique.size) {
                report(GameProgress("Oyun dosyaları kontrol ediliyor", (index + 1).toFloat() / unique.size, "${index + 1} / ${unique.size} dosya"))
            }
        }
        if (missing.isNotEmpty()) {
            // Entries with unknown size carry -1. These are counted as 0, so they never lower the
            // total.
            val needed = missing.sumOf { it.expected.size.coerceAtLeast(0) }
            // Free space must be greater than the bytes still missing plus a fixed 600 MiB margin.
            check(StatFs(game.path).availableBytes > needed + 600L * 1024L * 1024L) { "Oyun ve Java kurulumu için yeterli boş alan yok (en az 1,5 GB önerilir)." }
            downloadFiles(missing, allowed, cache, report, "Oyun dosyaları")
        }
        currentCoroutineContext().ensureActive()
        // This must follow the game-file stage, because the loader profile copies the vanilla
        // client jar that was verified there.
        val profile = prepareManagedProfile(clientJar, allowed, experimentalShaders, report, cache)
        val userMods = if (includeUserMods) userFabricMods(profile, report) else emptyList()
        if (experimentalShaders) stageShaderPacks(cache, report)
        report(GameProgress("Android Java 21 kontrol ediliyor"))
        // The first supported ABI picks the runtime archive, and each archive is pinned to its own
        // SHA-256.
        val arch = if (Build.SUPPORTED_ABIS.first() == "x86_64") "x86_64" else "arm64"
        val expectedHash = if (arch == "x86_64") {
            "cb88723961f5f9ad63afa1f212eb199816c27cabfd7dc66567bde1d8fb69713b"
        } else {
            "8d41ec401ee59f7722df60ed991f81ad146e130452804bfdd8a05d3436f7bbfe"
        }
        val runtime = JozzEngineBridge.runtimeDirectory()
        val runtimeMarkers = listOf(
            "release",
            "lib/modules",
            "lib/jvm.cfg",
            "lib/server/libjvm.so",
            "lib/libjli.so",
            "lib/libjava.so",
            "lib/libverify.so",
            "lib/libnet.so",
            "lib/libnio.so",
            "lib/libzip.so",
        ).map { File(runtime, it) }
        // The receipt records the archive hash together with stamps of the marker files, so an
        // install that is missing or was changed by hand fails the match.
        val receipt = RuntimeReceipt(File(runtime, "jozz-runtime.receipt"), ::fileStamp)
        // The runtime is downloaded and unpacked only when the receipt does not match.
        if (!receipt.matches(expectedHash, runtimeMarkers)) {
            // The archive is kept in the cache directory. If it survives, the hash check lets it
            // be reused without downloading it again.
            val archive = File(context.cacheDir, "jre21-android-$arch.tar.xz")
            ensureDownloaded(
                Download(
                    "https://github.com/AngelAuraMC/angelauramc-openjdk-build/releases/download/download_jre21/${archive.name}",
                    archive,
                    ExpectedFile(expectedHash, algorithm = "SHA-256"),
                ),
                allowed,
                cache,
                report,
                "Android Java 21",
            )
            currentCoroutineContext().ensureActive()
            report(GameProgress("Android Java 21 kuruluyor"))
            JozzEngineBridge.installRuntime(archive)
            // The receipt is written only after installRuntime returns. An interrupted install
            // therefore reinstalls on the next run.
            receipt.record(expectedHash, runtimeMarkers)
        }
        currentCoroutineContext().ensureActive()
        report(GameProgress("Grafik motoru ve dokunmatik kontroller hazırlanıyor"))
        // An existing options file is never overwritten, so player changes are kept.
        val options = File(game, "options.txt")
        // Lightweight defaults are written only on first launch.
        if (!options.exists()) options.writeText("renderDistance:4\nsimulationDistance:4\nmaxFps:60\nguiScale:2\nlang:tr_tr\nenableVsync:false\n")
        // The appearance supplier is called only after all downloads finish, so it reflects the
        // latest choice.
        val resolvedAppearance = appearance()
        // A failure to prepare the client skin aborts the launch, and the cause is attached.
        val clientSkin = try {
            AppearanceStore.prepareClientSkin(context, game, resolvedAppearance.wardrobe)
        } catch (skinError: IOException) {
            throw IOException("Oyun için skin dosyası hazırlanamadı.", skinError)
        }
        val hubSkin = resolvedAppearance.hubFallback(clientSkin)
        // The hub skin model is "slim" or "classic" when export succeeds. It is null when export
        // returns false or throws, and the launch goes ahead without it.
        val hubSkinModel = try {
            if (AppearanceStore.exportHubSkin(game, hubSkin)) {
                if (hubSkin?.slim == true) "slim" else "classic"
            } else {
                null
            }
        } catch (_: IOException) {
            null
        }
        // If cosmetics staging fails, only the cosmetics jar is dropped. The name filter has to
        // match the file name that prepareManagedProfile writes.
        val builtInMods = try {
            GameCosmetics.stage(context, game, identity.uuid, cosmeticsAccountId)
            profile.builtInJars
        } catch (_: IOException) {
            // Launch without the cosmetics jar when its files cannot be staged.
            profile.builtInJars.filterNot { it.name == GameCosmetics.MOD_NAME }
        }
        currentCoroutineContext().ensureActive()
        // Extras are attached to the Intent the bridge returns. Mod paths are absolute, with
        // managed jars first and user mods after them.
        val intent = JozzEngineBridge.prepareGame(
            context,
            profile.profileId,
            heapMiB,
            identity.name,
            identity.uuid,
            identity.token,
            identity.xuid,
            identity.clientId,
            identity.microsoft,
            server,
        )
        val allMods = builtInMods + userMods
        return intent
            .putStringArrayListExtra("jozz_fabric_mods", ArrayList(allMods.map(File::getAbsolutePath)))
            .putExtra("jozz_experimental_shaders", experimentalShaders)
            .putExtra("jozz_hub_skin_model", hubSkinModel)
    }

    /**
     * Builds the mod-loader profile: bundled libraries, downloaded mod jars and inputs, internal
     * resources, login and cosmetics jars, a copy of the client jar, and the profile JSON. It
     * returns the jars the game should load.
     */
    private suspend fun prepareManagedProfile(
        clientJar: Download,
        allowed: Boolean,
        experimentalShaders: Boolean,
        report: (GameProgress) -> Unit,
        cache: VerifiedFileCache,
    ): ManagedMods.PreparedProfile {
        // This path must stay the same as the one managedModStatuses checks, or the status screen
        // and the launcher will disagree.
        val root = child(context.noBackupFilesDir, ManagedMods.PRIVATE_DIRECTORY)
        // Loader libraries come from app assets named after the target file plus ".bin". They are
        // written only when their receipt does not match.
        ManagedMods.libraries.forEach { dependency ->
            val target = child(game, dependency.path)
            writeVerified(target, dependency.expected, cache) { partial ->
                context.assets.open("fabric-libraries/${target.name}.bin").use { input ->
                    FileOutputStream(partial).use { output -> input.copyTo(output) }
                }
            }
        }
        // Shader-related mods are added only for the experimental shader profile, so they are
        // neither fetched nor loaded otherwise.
        val builtInMods = if (experimentalShaders) ManagedMods.builtIns + ManagedMods.shaderMods else ManagedMods.builtIns
        val jars = builtInMods.map { Download(it.url, child(root, it.path), it.expected) }
        val internals = ManagedMods.internalInputs.map { Download(it.url, child(root, it.path), it.expected) }
        // Mod jars and internal inputs share one download batch, and only the entries that fail
        // the cache check are fetched.
        val missing = (jars + internals).filterNot { cache.matches(it.file, it.expected) }
        if (missing.isNotEmpty()) downloadFiles(missing, allowed, cache, report, "Fabric ve yönetilen modlar")
        val resources = child(root, "jozz-internal-resources.jar")
        // The resources jar is rebuilt from the internal inputs on every run, and the inputs are
        // passed by list position.
        JozzInternalResources.write(resources, internals[0].file, internals[1].file, internals[2].file)
        val login = child(root, "jozz-game-login.jar")
        // The login jar comes from a bundled asset and is checked against a pinned SHA-256.
        writeVerified(
            login,
            ExpectedFile("fcaa8d49ebc316cd5f8703d6ceb322f425406c5efa9d8ddebe1ba174db551670", algorithm = "SHA-256"),
            cache,
        ) { partial ->
            context.assets.open("jozz-game-login.jar.bin").use { input ->
                FileOutputStream(partial).use { output -> input.copyTo(output) }
            }
        }
        // The cosmetics jar is staged the same way. Its file name is the one prepareVerified
        // filters out when cosmetics staging fails.
        val cosmetics = child(root, GameCosmetics.MOD_NAME)
        writeVerified(
            cosmetics,
            ExpectedFile("e50f871b9e5d7a709f69a40d3b8223109a859ddf0b0934e70c80cd437cb2150f", algorithm = "SHA-256"),
            cache,
        ) { partial ->
            context.assets.open("cosmetics/jozz-cosmetics.jar.bin").use { input ->
                FileOutputStream(partial).use { output -> input.copyTo(output) }
            }
        }
        val loaderRoot = child(game, "versions/fabric-loader-0.18.6-1.21.11")
        val loaderJar = child(loaderRoot, "fabric-loader-0.18.6-1.21.11.jar")
        // The Fabric version directory carries a verified copy of the vanilla client jar.
        writeVerified(loaderJar, clientJar.expected, cache) { partial -> clientJar.file.copyTo(partial, overwrite = true) }
        val profile = child(loaderRoot, "fabric-loader-0.18.6-1.21.11.json")
        // The profile JSON is produced in memory and must hash to profileExpected, or
        // writeVerified throws.
        writeVerified(profile, ManagedMods.profileExpected, cache) { partial ->
            partial.writeBytes(ManagedMods.profileBytes())
        }
        // Order here is the order of built-in mods in the launch list: mod jars first, then
        // resources, login and cosmetics.
        val runtimeInputs = jars.map(Download::file) + listOf(resources, login, cosmetics)
        return ManagedMods.PreparedProfile(runtimeInputs)
    }

    /**
     * A shared lock serializes all callers on the IO dispatcher. Receipts are saved in finally, so
     * files verified before a failure or cancellation are not checked again next time.
     */
    private suspend fun <T> withVerifiedFiles(block: suspend (VerifiedFileCache) -> T): T =
        withContext(Dispatchers.IO) {
            prepareLock.withLock {
                val cache = VerifiedFileCache(File(context.noBackupFilesDir, "minecraft-files.receipts"), ::fileStamp)
                try {
                    block(cache)
                } finally {
                    cache.save()
                }
            }
        }

    /**
     * Accepts library mods that are regular files with a readable mod id not already supplied by
     * managed, internal or catalog mods. Everything else is counted as skipped.
     */
    private fun userFabricMods(profile: ManagedMods.PreparedProfile, report: (GameProgress) -> Unit): List<File> {
        val library = ContentLibraryStore(context.filesDir)
        val root = child(context.filesDir, "content-library/mods")
        val alreadyPresent = profile.builtInJars.mapNotNull(::fabricModId).toSet() +
            ManagedMods.internalIds +
            ManagedMods.catalogModIds
        val entries = library.list(ContentKind.MODS)
        val accepted = entries.mapNotNull { entry ->
            val file = File(root, entry.name)
            // Symlinks and non-regular files are rejected without following them.
            if (!Files.isRegularFile(file.toPath(), LinkOption.NOFOLLOW_LINKS)) return@mapNotNull null
            val id = fabricModId(file) ?: return@mapNotNull null
            if (id in alreadyPresent) return@mapNotNull null
            file
        }
        // The skipped count is the number of library entries minus the accepted ones. Unreadable
        // jars and duplicate ids are both included in it.
        report(
            GameProgress(
                "Fabric modları hazırlanıyor",
                null,
                "${profile.builtInJars.size} yönetilen, ${accepted.size} kullanıcı modu, ${entries.size - accepted.size} atlanan dosya",
            ),
        )
        return accepted
    }

    /**
     * Reads the "id" from a jar's fabric.mod.json. It returns null for a missing entry, a bad
     * size, trailing data, unreadable zips or JSON without an id.
     */
    private fun fabricModId(file: File): String? {
        return try {
            ZipFile(file).use { archive ->
                val entry = archive.getEntry("fabric.mod.json") ?: return null
                // An unknown entry size (-1), an empty entry and anything above 256 KiB are all
                // rejected before any buffer is allocated.
                if (entry.size !in 1..262_144) return null
                val bytes = ByteArray(entry.size.toInt())
                DataInputStream(archive.getInputStream(entry)).use { input ->
                    input.readFully(bytes)
                    // Data beyond the declared entry size means the header does not match the
                    // content, so the entry is rejected.
                    if (input.read() != -1) return null
                }
                JSONObject(String(bytes, Charsets.UTF_8)).getString("id")
            }
        } catch (_: IOException) {
            null
        } catch (_: JSONException) {
            null
        }
    }

    /**
     * Mirrors shader library entries into the game's shaderpacks folder under a fixed prefix. A
     * marker file lists the names this code owns, so only those are ever replaced or deleted.
     */
    @OptIn(ExperimentalStdlibApi::class)
    private suspend fun stageShaderPacks(
        cache: VerifiedFileCache,
        report: (GameProgress) -> Unit,
    ) {
        report(GameProgress("Iris için shader paketleri hazırlanıyor"))
        val library = ContentLibraryStore(context.filesDir)
        val target = child(game, "shaderpacks")
        Files.createDirectories(target.toPath())
        val marker = child(target, ".jozzlaunch-imports")
        // Only marker lines that carry the prefix and a valid shader name count as owned, so a
        // tampered marker cannot point deletions at other files.
        val previous = if (marker.isFile) {
            marker.readLines().filter { it.startsWith("JozzLaunch - ") && validContentFileName(ContentKind.SHADERS, it.removePrefix("JozzLaunch - ")) }.toSet()
        } else {
            emptySet()
        }
        val desired = library.list(ContentKind.SHADERS).associateBy { "JozzLaunch - ${it.name}" }
        // A new name that already exists on disk, including a symlink, belongs to someone else.
        // The run stops instead of overwriting it.
        desired.keys.subtract(previous).forEach { name ->
            if (Files.exists(File(target, name).toPath(), LinkOption.NOFOLLOW_LINKS)) {
                throw IOException("Shader dosyası zaten oyun klasöründe var: $name")
            }
        }
        // The union is recorded before any copy. If a copy fails partway, the next run still owns
        // those names and can clean them up.
        writeShaderIndex(marker, previous + desired.keys)
        desired.forEach { (name, entry) ->
            currentCoroutineContext().ensureActive()
            val file = File(target, name)
            val partial = Files.createTempFile(target.toPath(), ".jozz-shader-", ".part").toFile()
            try {
                // The hash is taken from the exported stream itself. The expected value built from
                // it makes the cache install confirm that the stored copy matches what was
                // exported.
                val digest = MessageDigest.getInstance("SHA-256")
                partial.outputStream().use { output ->
                    library.exportFile(ContentKind.SHADERS, entry.name) { DigestOutputStream(output, digest) }
                }
                val expected = ExpectedFile(digest.digest().toHexString(), partial.length(), "SHA-256")
                // An up-to-date file is kept as it is, and otherwise the verified partial is
                // installed in its place.
                if (cache.matches(file, expected) || cache.install(partial, file, expected)) return@forEach
                throw IOException("Shader dosyası doğrulanamadı: ${entry.name}")
            } finally {
                partial.delete()
            }
        }
        // Names this code imported earlier but that are no longer in the library are deleted.
        previous.subtract(desired.keys).forEach { name ->
            Files.deleteIfExists(File(target, name).toPath())
        }
        // After cleanup, the marker is narrowed to exactly the current set.
        writeShaderIndex(marker, desired.keys)
    }

    /**
     * The index is written to a temporary file in the same directory and moved over atomically, so
     * readers see either the old list or the new one.
     */
    private fun writeShaderIndex(index: File, names: Set<String>) {
        val partial = Files.createTempFile(index.parentFile!!.toPath(), ".jozz-shader-", ".part").toFile()
        try {
            partial.writeText(names.joinToString("\n"))
            Files.move(partial.toPath(), index.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
        } finally {
            partial.delete()
        }
    }

    /**
     * Returns false when there is no active network. With wifiOnly set, only Wi-Fi or Ethernet
     * transports qualify.
     */
    private fun networkAllowed(wifiOnly: Boolean): Boolean {
        val manager = context.getSystemService(ConnectivityManager::class.java)!!
        val capabilities = manager.getNetworkCapabilities(manager.activeNetwork) ?: return false
        return !wifiOnly || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
    }

    /**
     * The metadata target is fixed, and its receipt is checked against METADATA_SHA1.
     */
    private fun baseMetadata(): Download {
        val file = child(game, "versions/1.21.11/1.21.11.json")
        return Download(METADATA_URL, file, ExpectedFile(METADATA_SHA1))
    }

    private fun vanillaClient(metadata: JSONObject): Download {
        val client = metadata.getJSONObject("downloads").getJSONObject("client")
        return descriptor(client, child(game, "versions/1.21.11/1.21.11.jar"))
    }

    /**
     * Skips when the target already matches. Otherwise it writes through a temporary file beside
     * the target and lets the cache verify and install it. The temporary file is always removed.
     */
    private suspend fun writeVerified(
        target: File,
        expected: ExpectedFile,
        cache: VerifiedFileCache,
        write: (File) -> Unit,
    ) {
        if (cache.matches(target, expected)) return
        val parent = target.parentFile!!.toPath()
        Files.createDirectories(parent)
        val partial = Files.createTempFile(parent, ".jozz-", ".part").toFile()
        try {
            write(partial)
            if (!cache.install(partial, target, expected)) throw IOException("Dosya doğrulaması başarısız: ${target.name}")
        } finally {
            partial.delete()
        }
    }

    /**
     * A missing "size" becomes -1, which means unknown. Size checks and fetch limits treat that as
     * not bounded by the descriptor.
     */
    private fun descriptor(json: JSONObject, file: File) = Download(
        json.getString("url"),
        file,
        ExpectedFile(json.getString("sha1"), json.optLong("size", -1L)),
    )

    /**
     * Canonicalizes the path and requires it to lie strictly below root. "../x" and the root
     * itself both throw IllegalArgumentException.
     */
    private fun child(root: File, relative: String): File {
        val candidate = File(root, relative).canonicalFile
        require(candidate.path.startsWith(root.canonicalPath + File.separator)) { "Geçersiz oyun dosya yolu" }
        return candidate
    }

    /**
     * The last rule that applies wins, and rules without "os" apply everywhere. With no rules the
     * result is true. With rules but none for Linux it is false. For example, [allow, disallow
     * osx] gives true.
     */
    private fun allowedOnLinux(library: JSONObject): Boolean {
        val rules = library.optJSONArray("rules") ?: return true
        var linux = false
        for (index in 0 until rules.length()) {
            val rule = rules.getJSONObject(index)
            val restriction = rule.optJSONObject("os")
            if (restriction == null || restriction.optString("name") == "linux") {
                linux = rule.getString("action") == "allow"
            }
        }
        return linux
    }

    /**
     * A single-file shortcut that downloads only when the receipt does not match.
     */
    private suspend fun ensureDownloaded(
        item: Download,
        allowed: Boolean,
        cache: VerifiedFileCache,
        report: (GameProgress) -> Unit,
        label: String,
    ) {
        if (cache.matches(item.file, item.expected)) return
        downloadFiles(listOf(item), allowed, cache, report, label)
    }

    /**
     * Fetches all items at once. Because coroutineScope is used, the first failure cancels the
     * rest and is rethrown. The network flag is checked only here, once there is something to
     * fetch.
     */
    private suspend fun downloadFiles(
        items: List<Download>,
        allowed: Boolean,
        cache: VerifiedFileCache,
        report: (GameProgress) -> Unit,
        label: String,
    ) {
        coroutineScope {
            check(allowed) { "$label indirmek için internet gerekiyor." }
            var done = 0
            val lock = Any()
            items.map { item ->
                async(Dispatchers.IO) {
                    currentCoroutineContext().ensureActive()
                    fetch(item, cache)
                    // Fetches finish on several IO threads, so the counter is incremented under a
                    // lock. report may therefore be called from any of those threads.
                    val completed = synchronized(lock) { ++done }
                    report(GameProgress("$label indiriliyor", completed.toFloat() / items.size, "$completed / ${items.size} dosya"))
                }
            }.awaitAll()
        }
    }

    /**
     * Up to three attempts, each into a new temporary file. A failed response, an oversize body or
     * a failed verification all count as IOException and trigger a retry.
     */
    private suspend fun fetch(item: Download, cache: VerifiedFileCache) {
        currentCoroutineContext().ensureActive()
        // Plain-HTTP sources are rejected with IllegalArgumentException before any request is
        // made.
        require(item.url.startsWith("https://")) { "Güvensiz indirme adresi" }
        val parent = item.file.parentFile!!
        parent.mkdirs()
        // The known size is a hard cap. When the size is unknown, the cap is 100 MiB.
        val maximum = if (item.expected.size >= 0) item.expected.size else 100L * 1024L * 1024L
        var failure: IOException? = null
        repeat(3) { attempt ->
            currentCoroutineContext().ensureActive()
            val partial = Files.createTempFile(parent.toPath(), ".jozz-", ".part").toFile()
            try {
                val request = Request.Builder().url(item.url).header("User-Agent", "JozzLaunch/0.2").build()
                client.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) throw IOException("İndirme yanıtı: ${response.code} (${item.file.name})")
                    response.body.byteStream().use { source ->
                        partial.outputStream().use { target ->
                            val buffer = ByteArray(65_536)
                            var total = 0L
                            while (true) {
                                currentCoroutineContext().ensureActive()
                                val count = source.read(buffer)
                                if (count < 0) break
                                total += count
                                // The transfer stops as soon as the body exceeds the cap, rather
                                // than after the whole body has been read.
                                if (total > maximum) throw IOException("Beklenenden büyük indirme")
                                target.write(buffer, 0, count)
                            }
                        }
                    }
                }
                if (!cache.install(partial, item.file, item.expected)) throw IOException("Dosya doğrulaması başarısız: ${item.file.name}")
                return
            } catch (cause: IOException) {
                failure = cause
                // Backoff is 500 ms after the first failure and 1000 ms after the second. There is
                // no delay after the last one.
                if (attempt < 2) delay((attempt + 1) * 500L)
            } finally {
                partial.delete()
            }
        }
        // Rethrows the last attempt's IOException.
        throw failure ?: IOException("İndirme başarısız")
    }

    /**
     * Uses lstat so a symlink is never treated as its target. Missing paths and non-regular files
     * give null.
     */
    private fun fileStamp(file: File): FileStamp? {
        val stat = try {
            Os.lstat(file.path)
        } catch (_: ErrnoException) {
            return null
        }
        if (!OsConstants.S_ISREG(stat.st_mode)) return null
        // Times are combined into nanoseconds, so st_mtime 10 with tv_nsec 5 gives 10_000_000_005.
        // Below API 27 the fraction is 0, and the stamp also holds device and inode.
        return FileStamp(
            stat.st_size,
            stat.st_mtime * 1_000_000_000L + if (Build.VERSION.SDK_INT >= 27) stat.st_mtim.tv_nsec else 0L,
            stat.st_ctime * 1_000_000_000L + if (Build.VERSION.SDK_INT >= 27) stat.st_ctim.tv_nsec else 0L,
            stat.st_dev,
            stat.st_ino,
        )
    }

    companion object {
        // Only one prepare or status check runs at a time.
        private val prepareLock = Mutex()
        /**
         * The URL path contains the same hex digest as METADATA_SHA1, so the two must change
         * together.
         */
        private const val METADATA_URL =
            "https://piston-meta.mojang.com/v1/packages/35f8a9bc4874e2c95e51b3ad21e043a33776f7c2/1.21.11.json"
        private const val METADATA_SHA1 = "35f8a9bc4874e2c95e51b3ad21e043a33776f7c2"
        const val VERSION = "1.21.11"

        /**
         * Returns null when the first ABI is arm64-v8a, the device reports OpenGL ES 3.2 or newer,
         * and the native library is bundled. Otherwise it returns the message shown to the user.
         */
        fun shaderSupportError(context: Context): String? {
            val supported = Build.SUPPORTED_ABIS.firstOrNull() == "arm64-v8a"
            val manager = context.getSystemService(ActivityManager::class.java)
            val openGlEs = manager?.deviceConfigurationInfo?.reqGlEsVersion ?: 0
            // reqGlEsVersion stores the major version in the upper 16 bits, so 0x0003_0002 stands
            // for 3.2. A missing ActivityManager reads as 0 and fails this check.
            val imageLoadStores = openGlEs >= 0x0003_0002
            val mobilegluesReady = imageLoadStores &&
                File(context.applicationInfo.nativeLibraryDir, "libmobileglues.so").isFile
            return if (supported && mobilegluesReady) null else
                "Deneysel Iris profili için ARM64, OpenGL ES 3.2 ve MobileGlues gerekiyor."
        }
    }
}
