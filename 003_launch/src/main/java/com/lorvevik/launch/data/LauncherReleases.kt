/*
 * Resolves the origin that release download URLs must start with, parses a versioned JSON feed
 * into LauncherRelease values with strict per-field checks, chooses which release's notes to show
 * and which newer release is pending, and streams a downloaded APK through size and SHA-256
 * checks. Parsing needs the origin from launcherReleaseOrigin, and verification needs a
 * LauncherRelease taken from the parsed feed.
 */
package com.lorvevik.launch.data

import java.io.InputStream
import java.io.OutputStream
import java.net.URI
import java.security.MessageDigest
import java.time.Instant
import kotlin.text.Regex
import org.json.JSONObject

internal const val ProductionLauncherReleaseOrigin = "https://storefront.example"

private val artifactPath = Regex("""/launcher/artifacts/[a-zA-Z0-9][a-zA-Z0-9._+-]*\.apk""")
private val apkHash = Regex("""[0-9a-f]{64}""")

/**
 * Release builds always get the fixed production origin, while debug builds derive it from
 * apiBaseUrl and get null unless that URL is a bare origin with a host and no user info, query,
 * fragment or path beyond "/".
 */
internal fun launcherReleaseOrigin(debug: Boolean, apiBaseUrl: String): String? {
    if (!debug) return ProductionLauncherReleaseOrigin

    val uri = runCatching { URI(apiBaseUrl) }.getOrNull() ?: return null
    val originAuthority = uri.host != null &&
        uri.userInfo == null &&
        uri.query == null &&
        uri.fragment == null &&
        uri.rawPath in listOf("", "/") &&
        (uri.port == -1 || uri.port in 0..65535)
    if (!originAuthority) return null

    // Debug builds accept a non-production HTTPS host or the emulator's alias for the host machine.
    val debugStorefront = (uri.scheme == "https" && !uri.host.equals("storefront.example", ignoreCase = true)) ||
        (uri.scheme == "http" && uri.host == "10.0.2.2")
    if (!debugStorefront) return null
    return uri.toString().trimEnd('/')
}

internal fun readLauncherReleases(
    source: String,
    origin: String,
): List<LauncherRelease> {
    val root = JSONObject(source)
    // Any other schema version, or a non-integer value, throws and rejects the whole feed.
    require(root.integer("schemaVersion") == 1L)
    val releaseArray = root.getJSONArray("releases")
    val releases = List(releaseArray.length()) { index ->
        readLauncherRelease(releaseArray.getJSONObject(index), origin)
    }
    // Duplicate version codes reject the whole feed, so later selection sees one release per code.
    require(releases.distinctBy { it.versionCode }.size == releases.size)
    return releases
}

/**
 * A missing key or a wrongly typed field throws, so one bad entry fails readLauncherReleases.
 */
internal fun readLauncherRelease(entry: JSONObject, origin: String): LauncherRelease {
    val versionCode = entry.integer("versionCode")
    val versionName = entry.get("versionName") as String
    val publishedAt = Instant.parse(entry.get("publishedAt") as String)
    val size = entry.integer("size")
    val url = entry.get("url") as String
    val sha256 = entry.get("sha256") as String
    val notesArray = entry.getJSONArray("notes")
    require(versionCode > 0 && versionName.isNotBlank() && versionName.length <= 80 && size > 0)
    require(url.startsWith(origin))
    // After the origin is removed, the rest must be exactly an artifact path such as
    // "/launcher/artifacts/app-2.apk", and sha256 must be 64 lowercase hex characters to match
    // toHexString in verifyLauncherApkBytes.
    require(artifactPath.matches(url.removePrefix(origin)) && apkHash.matches(sha256))
    return LauncherRelease(
        versionCode = versionCode,
        versionName = versionName,
        publishedAt = publishedAt,
        notes = List(notesArray.length()) { index -> notesArray.get(index) as String },
        url = url,
        size = size,
        sha256 = sha256,
    )
}

/**
 * org.json yields Int or Long for whole numbers, and any other type throws with the key as its
 * message.
 */
private fun JSONObject.integer(key: String): Long =
    when (val value = get(key)) {
        is Int -> value.toLong()
        is Long -> value
        else -> throw IllegalArgumentException(key)
    }

/**
 * Returns the highest code strictly above the installed one; with codes 3, 5, 4 and installed 4 it
 * returns 5, and it returns null when none is higher.
 */
internal fun List<LauncherRelease>.newerThan(installedCode: Long): LauncherRelease? =
    filter { it.versionCode > installedCode }.maxByOrNull(LauncherRelease::versionCode)

private fun LauncherRelease.hasInstalledNotes(identity: LauncherApkIdentity): Boolean =
    versionCode == identity.versionCode && versionName == identity.versionName && notes.any(String::isNotBlank)

internal fun selectLauncherReleases(
    installed: LauncherApkIdentity,
    seenCode: Long,
    feed: List<LauncherRelease> = emptyList(),
    cached: LauncherRelease? = null,
): LauncherReleaseSelection {
    // Notes show only for a build newer than seenCode, preferring the cached release over the
    // feed, while pending ignores seenCode.
    val current = installed.takeIf { it.versionCode > seenCode }
        ?.let { identity ->
            cached?.takeIf { it.hasInstalledNotes(identity) }
                ?: feed.firstOrNull { it.hasInstalledNotes(identity) }
        }
    return LauncherReleaseSelection(
        installedNotes = current,
        available = feed.newerThan(installed.versionCode),
    )
}

@OptIn(ExperimentalStdlibApi::class)
internal fun verifyLauncherApkBytes(
    input: InputStream,
    release: LauncherRelease,
    output: OutputStream? = null,
    onBytes: (Long) -> Unit = {},
) {
    val digest = MessageDigest.getInstance("SHA-256")
    val buffer = ByteArray(64 * 1024)
    var bytes = 0L
    // Reporting zero first resets progress even when the stream is empty.
    onBytes(0)
    while (true) {
        val count = input.read(buffer)
        if (count < 0) break
        if (count == 0) continue
        bytes += count
        // The limit is checked before hashing or writing, so an oversized stream stops at the
        // first chunk that crosses it.
        if (bytes > release.size) throw LauncherUpdateException("APK boyutu sürüm kaydıyla eşleşmiyor.")
        digest.update(buffer, 0, count)
        output?.write(buffer, 0, count)
        onBytes(bytes)
    }
    // A stream that ends early fails here rather than on the hash.
    if (bytes != release.size) throw LauncherUpdateException("APK indirmesi tamamlanmadı.")
    if (digest.digest().toHexString() != release.sha256) {
        throw LauncherUpdateException("APK bütünlük doğrulaması başarısız oldu.")
    }
}
