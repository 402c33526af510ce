/*
 * What ContentLibraryStore checks and keeps beside its files: allowed file names, the bounded copy
 * of an import, the archive check (a Fabric mod has a fabric.mod.json with an id, a shader pack a
 * shaders folder), and the catalog metadata stored as a hidden JSON file next to each archive.
 */
package com.lorvevik.launch.data

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.zip.ZipFile
import org.json.JSONException
import org.json.JSONObject

/** A plain file name with the kind's extension: no folders, no leading dot, no reserved characters. */
fun validContentFileName(kind: ContentKind, name: String): Boolean =
    name.length in kind.extension.length + 1..160 && name.endsWith(kind.extension, ignoreCase = true) &&
        !name.startsWith('.') && name == name.trim() && name.none { it.isISOControl() || it in "/\\:*?\"<>|" }

internal fun checkName(kind: ContentKind, name: String) {
    if (!validContentFileName(kind, name)) {
        throw ContentLibraryException("Dosya adı kullanılamaz. Ad ${kind.extension} ile bitmeli ve özel karakter içermemeli.")
    }
}

internal fun invalidDownload(): Nothing = throw ContentLibraryException("İndirilen dosya beklenen dosyayla eşleşmiyor.")

/** Copies at most the expected size (or the free library space), reporting the bytes copied. */
internal fun copyImport(input: InputStream, output: OutputStream, availableBytes: Long, expectedSize: Long?, onBytes: (Long) -> Unit): Long {
    val buffer = ByteArray(64 * 1024)
    var copied = 0L
    while (true) {
        val count = input.read(buffer)
        if (count < 0) return copied
        copied += count
        if (expectedSize != null && copied > expectedSize) invalidDownload()
        if (copied > availableBytes) throw ContentLibraryException("Kütüphanede bu dosya için yeterli yer yok.")
        output.write(buffer, 0, count)
        onBytes(copied)
    }
}

private fun ZipFile.fabricMetadata(): JSONObject? = try {
    readArtworkEntry("fabric.mod.json", 262_144L)?.let { JSONObject(String(it, Charsets.UTF_8)) }
} catch (_: JSONException) {
    null
}

internal fun File.readFabricMetadata(): JSONObject? = try {
    ZipFile(this).use { it.fabricMetadata() }
} catch (_: IOException) {
    null
}

internal fun validateArchive(file: File, kind: ContentKind) {
    val valid = try {
        ZipFile(file).use { zip ->
            zip.size() in 1..MAX_ARCHIVE_ENTRIES && if (kind == ContentKind.MODS) {
                zip.fabricMetadata()?.optString("id").orEmpty().isNotBlank()
            } else {
                zip.entries().asSequence().any { it.name.startsWith("shaders/") || "/shaders/" in it.name }
            }
        }
    } catch (_: IOException) {
        false
    }
    if (!valid) {
        throw ContentLibraryException(if (kind == ContentKind.MODS) "Dosya geçerli bir Fabric modu değil." else "Dosya geçerli bir shader paketi değil.")
    }
}

internal fun catalogMetadataFile(file: File): File = File(file.parentFile, ".${file.name}.catalog.json")

internal fun readCatalogMetadata(file: File): InstalledCatalogMetadata? = try {
    val json = JSONObject(catalogMetadataFile(file).readText())
    val source = CatalogSource.valueOf(json.getString("source"))
    InstalledCatalogMetadata(source, json.getString("projectId"), json.catalogText("title", 160), json.catalogText("version", 160), source.iconUrl(json.optString("iconUrl")))
} catch (_: IOException) {
    null
} catch (_: JSONException) {
    null
} catch (_: IllegalArgumentException) {
    null
}

internal fun writeCatalogMetadata(file: File, metadata: InstalledCatalogMetadata) {
    catalogMetadataFile(file).writeText(
        JSONObject().put("source", metadata.source.name).put("projectId", metadata.projectId).put("title", metadata.title)
            .put("version", metadata.version).put("iconUrl", metadata.iconUrl?.toString()).toString(),
    )
}
