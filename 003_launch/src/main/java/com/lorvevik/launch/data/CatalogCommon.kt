/*
 * What the catalog clients share: one HTTP client with redirects off, the hosts each source may
 * send metadata, icons and files from (Modrinth's API and CDN; the product's CurseForge proxy,
 * which also serves CurseForge's icons and files), JSON readers that cut and clean text, the
 * launcher's own projects in each catalog, release selection and dependency resolution.
 */
package com.lorvevik.launch.data

import com.lorvevik.launch.game.ManagedMods
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** Redirects are off; CatalogClient follows download redirects itself, checking each host. */
internal val catalogHttp: OkHttpClient = OkHttpClient.Builder()
    .followRedirects(false)
    .followSslRedirects(false)
    .callTimeout(30, TimeUnit.SECONDS)
    .build()

internal fun request(url: HttpUrl): Request.Builder = Request.Builder().url(url).header("User-Agent", "JozzLaunch/0.15")

private fun CatalogSource.hosts(): Set<String> = when (this) {
    CatalogSource.MODRINTH -> setOf("api.modrinth.com", "cdn.modrinth.com")
    CatalogSource.CURSEFORGE -> setOf("api.launcher.example")
}

/** Only https on the default port to one of the source's hosts. */
internal fun allowsDownload(source: CatalogSource, url: HttpUrl): Boolean =
    url.isHttps && url.port == 443 && url.host in source.hosts()

internal fun CatalogSource.iconUrl(value: String): HttpUrl? = value.toHttpUrlOrNull()?.takeIf { allowsDownload(this, it) }

/** Body bytes of a 200 reply of at most [limit] bytes, or null. */
private fun CatalogSource.fetch(url: HttpUrl, accept: String, limit: Long): ByteArray? {
    if (!allowsDownload(this, url)) return null
    return catalogHttp.newCall(request(url).header("Accept", accept).build()).execute().use { response ->
        val source = response.body.source()
        if (response.code != 200 || source.request(limit + 1)) null else source.readByteArray()
    }
}

/** Reads a JSON reply of at most 2 MiB; every failure, parsing included, is an IOException. */
internal fun <T> CatalogSource.metadata(url: HttpUrl, read: (String) -> T): T {
    val body = try {
        fetch(url, "application/json", 2L * 1024 * 1024)?.toString(Charsets.UTF_8)
    } catch (_: IOException) {
        null
    } ?: throw ContentLibraryException("$title yanıt vermedi. Daha sonra tekrar dene.")
    return try {
        read(body)
    } catch (_: JSONException) {
        throw ContentLibraryException("$title geçersiz bir yanıt gönderdi.")
    }
}

/** An icon of at most 1 MiB from the source's hosts, or null. */
fun CatalogSource.readIcon(url: HttpUrl): ByteArray? = try {
    fetch(url, "image/*", 1_048_576L)
} catch (_: IOException) {
    null
}

/** A file the library may take: an allowed name, address and size, with a SHA-512 or SHA-1. */
internal fun CatalogSource.file(kind: ContentKind, name: String, url: String, size: Long, sha512: String = "", sha1: String = ""): CatalogFile? {
    val address = url.toHttpUrlOrNull()?.takeIf { allowsDownload(this, it) } ?: return null
    if (!validContentFileName(kind, name) || size !in 1..67_108_864L) return null
    val verification = when {
        ContentHash.SHA512.accepts(sha512) -> DownloadVerification(size, ContentHash.SHA512, sha512)
        ContentHash.SHA1.accepts(sha1) -> DownloadVerification(size, ContentHash.SHA1, sha1)
        else -> return null
    }
    return CatalogFile(name, address, verification)
}

/** The loader a catalog lists the kind's files for. */
internal val ContentKind.catalogLoader: String get() = if (this == ContentKind.MODS) "fabric" else "iris"

/** Whitespace runs become one space, control characters go, and the text is cut to [maxLength]. */
internal fun JSONObject.catalogText(key: String, maxLength: Int): String =
    optString(key).replace(Regex("""\s+"""), " ").filterNot(Char::isISOControl).trim().take(maxLength)

internal fun JSONObject.strings(key: String): List<String> =
    optJSONArray(key)?.let { array -> (0 until array.length()).mapNotNull { array.opt(it) as? String } }.orEmpty()

internal fun JSONArray.objects(): Sequence<JSONObject> = (0 until length()).asSequence().mapNotNull(::optJSONObject)

/** The file name without its extension. */
internal fun displayFileName(name: String): String = name.substringBeforeLast('.').ifBlank { name }

/** CurseForge's ids of the launcher's catalog mods; the Modrinth ids come from the pins' addresses. */
private val curseForgeIds = mapOf("fabric-api" to "306612", "sodium" to "394468", "iris" to "455508")
private val modrinthProject = Regex("""^https://cdn\.modrinth\.com/data/([A-Za-z0-9]+)/""")

private fun projectId(source: CatalogSource, mod: ManagedMods.CatalogMod): String? =
    if (source == CatalogSource.MODRINTH) modrinthProject.find(mod.pin.url)?.groupValues?.get(1) else curseForgeIds[mod.id]

private fun managedMod(source: CatalogSource, id: String) = ManagedMods.catalogMods.firstOrNull { projectId(source, it) == id }

/** A mod the launcher installs itself (Fabric API, Sodium, Iris). */
fun isManagedProject(source: CatalogSource, kind: ContentKind, id: String): Boolean =
    kind == ContentKind.MODS && managedMod(source, id) != null

/** A mod the launcher uses internally; search leaves it out. */
internal fun isInternalProject(source: CatalogSource, kind: ContentKind, id: String): Boolean =
    source == CatalogSource.MODRINTH && kind == ContentKind.MODS &&
        ManagedMods.internalInputs.any { modrinthProject.find(it.url)?.groupValues?.get(1) == id }

/** The newest stable version for the kind's loader, or null. Lists come newest first. */
fun selectCatalogRelease(kind: ContentKind, versions: CatalogVersions): CatalogVersion? =
    versions.versions.firstOrNull { version ->
        version.channel == "release" && version.loaders.any { it.equals(kind.catalogLoader, ignoreCase = true) }
    }

/**
 * The files to download for [version]: its required dependencies first, each before what needs
 * it, then the version itself, leaving out files already installed and the launcher's own mods.
 * Sodium and Iris count as the launcher's only while shaders are enabled.
 */
internal fun resolveCatalogDownload(
    source: CatalogSource,
    kind: ContentKind,
    version: CatalogVersion,
    isInstalled: (ContentKind, CatalogFile) -> Boolean,
    shadersEnabled: Boolean,
    versionsOf: (CatalogDependency) -> List<CatalogVersion>,
): List<CatalogDownload> {
    val downloads = mutableListOf<CatalogDownload>()
    val seen = mutableSetOf<String>()
    // True when the launcher supplies the project, so it is not downloaded.
    fun provided(projectId: String?): Boolean {
        if (projectId == null) return false
        val managed = managedMod(source, projectId) ?: return isInternalProject(source, ContentKind.MODS, projectId)
        if (managed.pin in ManagedMods.shaderMods && !shadersEnabled) {
            throw ContentLibraryException("${managed.name} gerekiyor. Önce deneysel shader desteğini aç.")
        }
        return true
    }
    fun visit(kind: ContentKind, version: CatalogVersion) {
        version.projectId?.let(seen::add)
        val dependencies = version.requiredDependencies
            ?: throw ContentLibraryException("${version.label} sürümünün bağımlılıkları okunamadı.")
        for (dependency in dependencies) {
            if (provided(dependency.projectId) || dependency.projectId in seen) continue
            if (seen.size >= 32) throw ContentLibraryException("Bu sürümün bağımlılıkları çok fazla.")
            val candidates = versionsOf(dependency)
            // A pinned version is taken as it is; otherwise the newest stable one.
            val chosen = (if (dependency.versionId != null) candidates.firstOrNull() else selectCatalogRelease(ContentKind.MODS, CatalogVersions(candidates)))
                ?: throw ContentLibraryException("Gerekli bir bağımlılığın Minecraft 1.21.11 için sürümü bulunamadı.")
            if (provided(chosen.projectId) || chosen.projectId in seen) continue
            visit(ContentKind.MODS, chosen)
        }
        if (!isInstalled(kind, version.file) && downloads.none { it.file == version.file }) downloads += CatalogDownload(kind, version.file)
    }
    visit(kind, version)
    return downloads
}
