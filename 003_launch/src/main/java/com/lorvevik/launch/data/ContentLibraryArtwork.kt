/*
 * Finds artwork paths inside mod and shader pack archives and checks them. Declared icons come
 * from JSON or TOML metadata read through readArtworkEntry under a size cap, while
 * conventionalIconPaths probes fixed name and extension combinations. validArtworkPath screens a
 * path before it is used as an entry name. Unreadable, oversized or unparseable metadata yields no
 * paths rather than an error.
 */
package com.lorvevik.launch.data

import org.json.JSONException
import org.json.JSONObject
import java.io.DataInputStream
import java.io.IOException
import java.util.Locale
import java.util.zip.ZipFile

/**
 * Metadata entries that are empty or larger than 64 KiB are skipped.
 */
private const val ARTWORK_METADATA_LIMIT = 64L * 1024L
private val modArtworkNames = listOf("icon", "logo", "pack")
private val shaderArtworkNames = listOf("pack", "icon", "shaderpack", "logo", "thumbnail", "preview")
private val artworkExtensions = listOf("png", "webp", "jpg", "jpeg")
private val tomlIcon = Regex(
    """(?m)^\s*(?:iconFile|logoFile)\s*=\s*(?:"([^"\r\n]+)"|'([^'\r\n]+)')"""
)

/**
 * Collects icon paths declared in Fabric, Quilt and (Neo)Forge metadata, reading each metadata file
 * only up to a size limit and taking at most eight matches per TOML file.
 */
internal fun ZipFile.modIconPaths(): List<String> {
    val paths = mutableListOf<String>()
    // Fabric's icon may be a single string or an object keyed by pixel size, and iconPaths handles
    // both.
    artworkJson(this, "fabric.mod.json")?.let { paths += iconPaths(it.opt("icon")) }
    artworkJson(this, "quilt.mod.json")?.optJSONObject("quilt_loader")?.optJSONObject("metadata")?.let {
        paths += iconPaths(it.opt("icon"))
    }
    // The NeoForge file is read first, so its paths come before those from mods.toml when both
    // exist.
    for (entry in listOf("META-INF/neoforge.mods.toml", "META-INF/mods.toml")) {
        val bytes = readArtworkEntry(entry, ARTWORK_METADATA_LIMIT) ?: continue
        // Each match fills only one of the two groups, so an empty double-quoted group falls back
        // to the single-quoted one.
        paths += tomlIcon.findAll(String(bytes, Charsets.UTF_8))
            .take(8)
            .map { it.groupValues[1].ifEmpty { it.groupValues[2] } }
            .toList()
    }
    return paths.toList()
}

/**
 * Keys outside 1..4096 and non-string values are dropped. For keys 16, 64, 128 and 512 the order
 * is 128, 512, 64, 16.
 */
private fun iconPaths(value: Any?): List<String> = when (value) {
    is String -> listOf(value)
    is JSONObject -> value.keys().asSequence()
        .mapNotNull { key -> key.toIntOrNull()?.takeIf { it in 1..4096 }?.let { it to key } }
        // Sizes of 128px and above come first, smallest first; smaller sizes follow, largest first.
        .sortedWith(compareBy({ it.first < 128 }, { if (it.first < 128) -it.first else it.first }, { it.second }))
        .take(8)
        .mapNotNull { (_, key) -> value.opt(key) as? String }
        .toList()
    else -> emptyList()
}

/**
 * Yields the conventional artwork paths present in the archive, then the entries whose names differ
 * from a conventional path only in letter case.
 */
internal fun ZipFile.conventionalIconPaths(kind: ContentKind): Sequence<String> = sequence {
    val names = if (kind == ContentKind.MODS) modArtworkNames else shaderArtworkNames
    val roots = if (kind == ContentKind.MODS) listOf("") else listOf("", "shaders/")
    val candidates = roots.flatMap { root -> names.flatMap { name -> artworkExtensions.map { root + name + "." + it } } }
    // Exact matches come out root by root, then in name order, then in extension order, so
    // icon.png precedes logo.png.
    for (candidate in candidates) if (this@conventionalIconPaths.getEntry(candidate) != null) yield(candidate)
    val candidateSet = candidates.toHashSet()
    val entries = this@conventionalIconPaths.entries()
    while (entries.hasMoreElements()) {
        val entry = entries.nextElement()
        val lower = entry.name.lowercase(Locale.ROOT)
        // Only names with uppercase letters pass, so exact matches yielded above are not repeated;
        // Icon.PNG matches through icon.png.
        if (!entry.isDirectory && lower != entry.name && lower in candidateSet) yield(entry.name)
    }
}

/** Conservative ZIP path validation for artwork references. */
internal fun validArtworkPath(path: String): Boolean {
    if (path.isEmpty() || path.length > 1024 || path.any { it in "\\:" || it.isISOControl() }) return false
    // Rejects leading, trailing or doubled slashes and dot segments, such as a//b.png or ../x.png.
    if (path.split('/').any { it.isEmpty() || it == "." || it == ".." }) return false
    val extension = path.substringAfterLast('.', "").lowercase(Locale.ROOT)
    return extension in artworkExtensions
}

private fun artworkJson(zip: ZipFile, path: String): JSONObject? = try {
    zip.readArtworkEntry(path, ARTWORK_METADATA_LIMIT)?.let { JSONObject(String(it, Charsets.UTF_8)) }
} catch (_: JSONException) { null }

/** Reads exactly the advertised byte count and rejects the entry when more data follows. */
internal fun ZipFile.readArtworkEntry(path: String, limit: Long): ByteArray? {
    val entry = getEntry(path)
    // An unknown size (-1) or zero falls outside 1..limit and is refused.
    if (entry == null || entry.isDirectory || entry.size !in 1..limit) return null
    return try {
        // readFully throws on a stream shorter than advertised, and the extra read() catches one
        // that is longer.
        DataInputStream(getInputStream(entry)).use { input ->
            ByteArray(entry.size.toInt()).also { input.readFully(it); if (input.read() != -1) return null }
        }
    } catch (_: IOException) { null }
}
