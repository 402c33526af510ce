/*
 * Sends catalog work to the Modrinth or CurseForge client chosen by the source: icon recovery,
 * search, version listing and downloads. downloadVersion resolves the main file and its
 * dependencies, skipping files already installed. It then imports each file into a
 * ContentLibraryStore in order, reporting progress across all of them. Catalog metadata goes only
 * to the main file, or to its existing copy when that file was already installed. openDownload
 * fetches each file by following redirects itself, checking hosts and the declared length. It
 * returns a stream whose close releases the response.
 */
package com.lorvevik.launch.data

import java.io.FileNotFoundException
import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl

class CatalogClient {
    private val modrinth = ModrinthCatalogClient()
    private val curseForge = CurseForgeCatalogClient()

    fun recoverIcon(kind: ContentKind, artwork: CatalogArtwork): HttpUrl? {
        val projectId = artwork.projectId ?: return null
        return try {
            when (artwork.source) {
                CatalogSource.MODRINTH -> modrinth.projectIcon(projectId)
                // CurseForge lookups use the fixed game version string and the artwork title.
                CatalogSource.CURSEFORGE -> curseForge.projectIcon(kind, "1.21.11", projectId, artwork.title)
            }
        } catch (_: IOException) {
            null
        }
    }

    fun search(
        source: CatalogSource,
        kind: ContentKind,
        gameVersion: String,
        query: String,
        offset: Int,
    ): CatalogPage {
        val page = when (source) {
            CatalogSource.MODRINTH -> modrinth.search(kind, gameVersion, query, offset)
            CatalogSource.CURSEFORGE -> curseForge.search(kind, gameVersion, query, offset)
        }
        // The page keeps its other fields and loses only the projects isInternalProject flags for
        // this source and kind.
        return page.copy(projects = page.projects.filterNot { isInternalProject(source, kind, it.id) })
    }

    fun versions(source: CatalogSource, kind: ContentKind, gameVersion: String, id: String): CatalogVersions = when (source) {
        CatalogSource.MODRINTH -> modrinth.versions(kind, gameVersion, id)
        CatalogSource.CURSEFORGE -> curseForge.versions(kind, gameVersion, id)
    }

    @Throws(ContentLibraryException::class, FileNotFoundException::class)
    fun downloadVersion(
        source: CatalogSource,
        kind: ContentKind,
        version: CatalogVersion,
        store: ContentLibraryStore,
        project: CatalogProject? = null,
        shadersEnabled: Boolean = false,
        onProgress: (CatalogDownloadProgress) -> Unit = {},
    ): Int {
        // A project passed with a different id than the version's project fails here with
        // IllegalArgumentException.
        require(project == null || project.id == version.projectId)
        val existing = InstalledCatalogFiles(store)
        // The lambda supplies candidate versions for each dependency; isInstalled lets the
        // resolver leave out files already in the store.
        val downloads = resolveCatalogDownload(
            source = source,
            kind = kind,
            version = version,
            isInstalled = existing::contains,
            shadersEnabled = shadersEnabled,
        ) { dependency ->
            val versionId = dependency.versionId
            when {
                // A pinned dependency version is fetched alone, and listOfNotNull turns a missing
                // one into an empty list.
                source == CatalogSource.MODRINTH && versionId != null -> listOfNotNull(modrinth.version("1.21.11", versionId))
                // Unpinned dependencies need a project id; checkNotNull throws
                // IllegalStateException without one.
                source == CatalogSource.MODRINTH -> modrinth.versions(ContentKind.MODS, "1.21.11", checkNotNull(dependency.projectId)).versions
                else -> curseForge.versions(ContentKind.MODS, "1.21.11", checkNotNull(dependency.projectId)).versions
            }
        }
        // This check runs before any importDownload call, so anything it throws stops the
        // operation before a file is imported.
        existing.checkNames(downloads)
        // Progress uses declared sizes; for files of 300 and 700 bytes the total is 1000.
        val totalBytes = downloads.sumOf { it.file.verification.size }
        var completedBytes = 0L
        var saved = 0
        var blocked: ContentLibraryException? = null
        val catalog = project?.let {
            InstalledCatalogMetadata(
                source = source,
                projectId = it.id,
                title = it.title,
                version = version.label,
                iconUrl = it.iconUrl,
            )
        }
        downloads.forEach { payload ->
            try {
                // Dependencies get null here; only the payload equal to the requested file and
                // kind carries the catalog metadata.
                val metadata = catalog?.takeIf { payload.kind == kind && payload.file == version.file }
                store.importDownload(
                    kind = payload.kind,
                    name = payload.file.name,
                    verification = payload.file.verification,
                    catalog = metadata,
                    onBytes = { copied ->
                        onProgress(
                            CatalogDownloadProgress(
                                completedBytes + copied,
                                totalBytes,
                                copied == payload.file.verification.size,
                            ),
                        )
                    },
                    openSource = { openDownload(source, payload.file) },
                )
                // Counters advance only after an import returns, so a failed file never adds its
                // bytes.
                completedBytes += payload.file.verification.size
                saved += 1
            } catch (error: IOException) {
                // A ContentLibraryException keeps its own message; other I/O errors fall back to a
                // generic hint. A note is appended when earlier files were saved.
                blocked = error as? ContentLibraryException ?: blocked
                val savedNote = if (saved == 0) "" else " Doğrulanan $saved bağımlılık kütüphanede kaldı."
                // Throwing ends the loop, and files imported before this one stay in the store.
                throw ContentLibraryException(
                    "${payload.file.name} kaydedilemedi. ${blocked?.message ?: "Bağlantıyı ve depolama alanını kontrol et."}$savedNote",
                )
            }
        }
        // The main file was already installed, so its catalog metadata is attached to the existing copy.
        if (catalog != null && downloads.none { it.kind == kind && it.file == version.file }) {
            // The main file was not downloaded, so the installed snapshot must hold a matching
            // copy.
            val existingName = checkNotNull(existing.matchingName(kind, version.file))
            store.rememberCatalogMetadata(kind, existingName, version.file.verification, catalog)
        }
        // The count covers every imported file, dependencies included.
        return saved
    }

    // Follows at most four redirects, checking every location against the source's allowed hosts.
    private fun openDownload(source: CatalogSource, file: CatalogFile): InputStream {
        var location = file.url
        // Each pass returns a stream, throws, or moves to a redirect target. A redirect on the
        // fourth request ends the loop.
        repeat(4) {
            // The first URL is checked too, not just redirect targets.
            if (!allowsDownload(source, location)) throw ContentLibraryException("Dosyanın indirme adresi geçersiz.")
            // Asking for an unencoded body keeps Content-Length comparable with the expected file
            // size.
            val call = catalogHttp.newCall(request(location).header("Accept-Encoding", "identity").build())
            // The 90-second limit covers the whole call for this request.
            call.timeout().timeout(90, TimeUnit.SECONDS)
            val response = call.execute()
            // Redirect responses are closed by use. Location is resolved against the current URL,
            // and a missing or unresolvable header throws.
            if (response.code in setOf(301, 302, 303, 307, 308)) {
                location = response.use { it.header("Location")?.let(location::resolve) }
                    ?: throw ContentLibraryException("Dosyanın indirme adresi geçersiz.")
                return@repeat
            }
            val body = response.body
            // An unknown length (-1) passes; a known one must equal the expected size, so 999
            // against 1000 is rejected.
            if (response.code != 200 || (body.contentLength() >= 0 && body.contentLength() != file.verification.size)) {
                response.close()
                throw ContentLibraryException("İndirme sunucusu doğrulanabilir bir dosya göndermedi.")
            }
            // Closing the wrapper closes the whole response, which frees the connection when the
            // caller finishes reading.
            return object : FilterInputStream(body.byteStream()) {
                override fun close() {
                    response.close()
                }
            }
        }
        throw ContentLibraryException("İndirme adresi çok fazla yönlendirme içeriyor.")
    }
}
