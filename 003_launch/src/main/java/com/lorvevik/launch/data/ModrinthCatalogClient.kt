/*
 * Queries the Modrinth v2 API for mod or shader projects and their versions, and filters each
 * response down to entries that match the requested game version and loader. Each public method
 * builds an HttpUrl from the api base and passes it to source.metadata along with a lambda that
 * parses the response body text. Identifiers are checked against idPattern before a URL is built,
 * and returned objects are checked again. search pages through results, while versions and version
 * turn version JSON into CatalogVersion through parseVersion, which relies on primaryFile and
 * requiredDependencies.
 */
package com.lorvevik.launch.data

import java.time.Instant
import java.time.format.DateTimeParseException
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.json.JSONArray
import org.json.JSONObject

internal class ModrinthCatalogClient {
    private val api = "https://api.modrinth.com/v2/".toHttpUrl()
    private val source = CatalogSource.MODRINTH
    /**
     * Accepts 8 to 40 ASCII letters or digits. It is used both to refuse path segments before a
     * request and to discard returned objects whose ids are malformed.
     */
    private val idPattern = Regex("""[A-Za-z0-9]{8,40}""")

    fun search(kind: ContentKind, gameVersion: String, query: String, offset: Int): CatalogPage {
        // Any kind other than MODS is searched as a shader project.
        val projectType = if (kind == ContentKind.MODS) "mod" else "shader"
        // The project type and the game version go in two separate inner arrays, so they are sent
        // as distinct facet conditions.
        val facets = JSONArray()
            .put(JSONArray().put("project_type:$projectType"))
            .put(JSONArray().put("versions:$gameVersion"))
        val url = api.newBuilder().addPathSegment("search")
            .addQueryParameter("facets", facets.toString())
            .addQueryParameter("query", query)
            .addQueryParameter("index", if (query.isBlank()) "downloads" else "relevance")
            .addQueryParameter("limit", "20")
            .addQueryParameter("offset", offset.toString())
            .build()
        return source.metadata(url) { body ->
            val response = JSONObject(body)
            val hits = response.getJSONArray("hits")
            val projects = hits.objects()
                .take(20)
                .mapNotNull { hit ->
                    val id = hit.optString("project_id")
                    val title = hit.catalogText("title", 160)
                    // Hits are re-checked locally. A hit with a bad id, an empty title, another
                    // project type or no matching game version is dropped instead of failing the
                    // whole page.
                    if (!idPattern.matches(id) || title.isEmpty() ||
                        hit.optString("project_type") != projectType ||
                        gameVersion !in hit.strings("versions")
                    ) return@mapNotNull null
                    CatalogProject(
                        id = id,
                        title = title,
                        description = hit.catalogText("description", 500),
                        author = hit.catalogText("author", 100),
                        iconUrl = source.iconUrl(hit.optString("icon_url")),
                    )
                }
                .distinctBy { it.id }
                .toList()
            // The offset advances by the raw hit count, capped at 20, not by the number of kept
            // projects, so filtered hits are not requested again. For example, offset 20 with 15
            // hits and total_hits 35 gives 35, which is not below 35, so nextOffset is null.
            // Paging also stops on an empty page or once the offset would pass 9980.
            val nextOffset = (offset + hits.length().coerceAtMost(20)).takeIf {
                hits.length() > 0 && it <= 9980 && it < response.getInt("total_hits")
            }
            CatalogPage(projects, nextOffset)
        }
    }

    fun projectIcon(id: String): HttpUrl? {
        if (!idPattern.matches(id)) return null
        val url = api.newBuilder().addPathSegment("project").addPathSegment(id).build()
        return source.metadata(url) { body -> parseProjectIcon(id, JSONObject(body)) }
    }

    /**
     * Returns null when the returned object's id differs from the requested one.
     */
    internal fun parseProjectIcon(id: String, project: JSONObject): HttpUrl? =
        if (project.optString("id") == id) source.iconUrl(project.optString("icon_url")) else null

    fun versions(kind: ContentKind, gameVersion: String, id: String): CatalogVersions {
        // Validating first keeps the id a single plain path segment in the URL.
        if (!idPattern.matches(id)) throw ContentLibraryException("Modrinth proje kimliği geçersiz.")
        val url = api.newBuilder().addPathSegment("project").addPathSegment(id).addPathSegment("version")
            .addQueryParameter("game_versions", JSONArray().put(gameVersion).toString())
            .addQueryParameter("include_changelog", "false")
            .addQueryParameter("loaders", JSONArray().put(kind.catalogLoader).toString())
            .build()
        return source.metadata(url) { body ->
            val versions = JSONArray(body).objects()
                .filter { it.optString("project_id") == id }
                .sortedByDescending { published(it.optString("date_published")) }
                .mapNotNull { parseVersion(it, kind, gameVersion) }
                .distinctBy { it.id }
                .take(20)
                .toList()
            CatalogVersions(versions)
        }
    }

    fun version(gameVersion: String, id: String): CatalogVersion? {
        if (!idPattern.matches(id)) throw ContentLibraryException("Modrinth sürüm kimliği geçersiz.")
        val url = api.newBuilder().addPathSegment("version").addPathSegment(id).build()
        return source.metadata(url) { body ->
            JSONObject(body).takeIf { it.optString("id") == id }?.let { parseVersion(it, ContentKind.MODS, gameVersion) }
        }
    }

    internal fun parseVersion(version: JSONObject, kind: ContentKind, gameVersion: String): CatalogVersion? {
        val id = version.optString("id")
        val projectId = version.optString("project_id")
        val loaders = version.strings("loaders").take(12)
        // Rejects a version that has malformed ids, lacks the game version or loader, has a status
        // other than listed, or has a server-only environment. A missing status counts as listed.
        if (!idPattern.matches(id) || !idPattern.matches(projectId) || gameVersion !in version.strings("game_versions") ||
            loaders.none { it.equals(kind.catalogLoader, ignoreCase = true) } ||
            version.optString("status", "listed") != "listed" ||
            version.optString("environment") in serverOnly
        ) return null
        val file = primaryFile(version, kind) ?: return null
        val versionName = version.catalogText("version_number", 160)
        return CatalogVersion(
            id = id,
            label = versionName.ifEmpty { displayFileName(file.name) },
            channel = version.optString("version_type"),
            loaders = loaders,
            file = file,
            projectId = projectId,
            gameVersion = gameVersion,
            requiredDependencies = version.requiredDependencies(),
        )
    }

    /**
     * Returns null rather than an empty list when the array is missing, when an entry is not an
     * object, when a dependency type is unknown, when a required entry has no id or a malformed
     * one, or when more than 32 required entries accumulate. Incompatible, optional and embedded
     * entries are skipped.
     */
    private fun JSONObject.requiredDependencies(): List<CatalogDependency>? {
        val array = optJSONArray("dependencies") ?: return null
        val required = linkedSetOf<CatalogDependency>()
        for (index in 0 until array.length()) {
            val dependency = array.optJSONObject(index) ?: return null
            when (dependency.optString("dependency_type") ?: return null) {
                "required" -> {
                    // A JSON null or absent id becomes a Kotlin null, so a dependency may name
                    // only a project or only a version.
                    val project = if (dependency.isNull("project_id")) null else dependency.optString("project_id")
                    val version = if (dependency.isNull("version_id")) null else dependency.optString("version_id")
                    if ((project == null && version == null) || project?.matches(idPattern) == false || version?.matches(idPattern) == false) return null
                    required.add(CatalogDependency(project, version))
                    if (required.size > 32) return null
                }
                "incompatible", "optional", "embedded" -> Unit
                else -> return null
            }
        }
        return required.toList()
    }

    private fun primaryFile(version: JSONObject, kind: ContentKind): CatalogFile? {
        val files = version.optJSONArray("files")?.objects()?.toList().orEmpty()
        // Prefers the file flagged primary, otherwise the first file. If the chosen file is a
        // sidecar type, the whole version is rejected rather than trying another file.
        val selected = files.firstOrNull { it.optBoolean("primary") } ?: files.firstOrNull() ?: return null
        if (selected.optString("file_type") in sidecarTypes) return null
        // Versions without a hashes object are dropped, and both sha512 and sha1 are handed to
        // source.file.
        val hashes = selected.optJSONObject("hashes") ?: return null
        return source.file(
            kind,
            selected.optString("filename"),
            selected.optString("url"),
            selected.optLong("size"),
            hashes.optString("sha512"),
            hashes.optString("sha1"),
        )
    }

    private fun published(value: String): Instant = try {
        Instant.parse(value)
    } catch (_: DateTimeParseException) {
        Instant.EPOCH
    }

    private companion object {
        /**
         * Environment values that exclude a version from results.
         */
        val serverOnly = setOf("server_only", "server_only_client_optional", "dedicated_server_only")
        val sidecarTypes = setOf("required-resource-pack", "optional-resource-pack", "sources-jar", "dev-jar", "javadoc-jar", "signature")
    }
}
