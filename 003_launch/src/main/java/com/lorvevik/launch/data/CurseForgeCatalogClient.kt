/*
 * Queries a catalog service for CurseForge projects and their versions, and checks every JSON
 * field before building catalog objects. All requests share one base URL and the kind and
 * game-version filters. Each reply body is parsed inside a metadata callback, and projectIcon
 * reuses search.
 */
package com.lorvevik.launch.data

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.json.JSONObject

internal class CurseForgeCatalogClient {
    private val api = "https://api.launcher.example/v1/catalog/curseforge/".toHttpUrl()
    /**
     * Matches a whole string of 1 to 10 digits with no leading zero: "4821" passes, while "0" and
     * "012" fail.
     */
    private val idPattern = Regex("[1-9][0-9]{0,9}")
    private val source = CatalogSource.CURSEFORGE

    fun search(kind: ContentKind, gameVersion: String, query: String, offset: Int): CatalogPage {
        val url = filters(api.newBuilder().addPathSegment("search"), kind, gameVersion)
            .addQueryParameter("q", query)
            .addQueryParameter("offset", offset.toString())
            .build()
        return source.metadata(url) { data ->
            val json = JSONObject(data)
            // At most 20 projects are read, then entries with a bad id or an empty title are
            // dropped, then duplicate ids. nextOffset is kept only between offset + 1 and 9980.
            // From offset 20, a reply of 40 gives 40, but 20 or a missing value (read as 0) gives
            // null.
            CatalogPage(
                projects = json.getJSONArray("projects").objects().take(20).mapNotNull { item ->
                    val id = item.optString("id")
                    val title = item.catalogText("title", 160)
                    if (!idPattern.matches(id) || title.isEmpty()) return@mapNotNull null
                    CatalogProject(id, title, item.catalogText("description", 500), item.catalogText("author", 100), item.optBoolean("canDownload"), source.iconUrl(item.optString("iconUrl")))
                }.distinctBy { it.id }.toList(),
                nextOffset = json.optInt("nextOffset").takeIf { offset + 1 <= it && it < 9981 },
            )
        }
    }

    fun projectIcon(kind: ContentKind, gameVersion: String, id: String, title: String): HttpUrl? {
        if (!idPattern.matches(id) || title.isBlank()) return null
        // The query uses the title cut to 100 characters. The result is null when no project on
        // that first page has the same id.
        return search(kind, gameVersion, title.take(100), 0).projects.find { it.id == id }?.iconUrl
    }

    fun versions(kind: ContentKind, gameVersion: String, id: String): CatalogVersions {
        // Unlike projectIcon, this throws on a bad id instead of returning null.
        if (!idPattern.matches(id)) throw ContentLibraryException("CurseForge proje kimliği geçersiz.")
        val url = filters(
            api.newBuilder().addPathSegment("projects").addPathSegment(id).addPathSegment("versions"),
            kind, gameVersion,
        ).addQueryParameter("loader", kind.catalogLoader).build()
        return source.metadata(url) { data ->
            val json = JSONObject(data)
            // A project that cannot be downloaded gives an empty list with the flag false, and its
            // versions are not read.
            if (!json.optBoolean("canDownload")) return@metadata CatalogVersions(emptyList(), false)
            CatalogVersions(
                json.getJSONArray("versions").objects().take(20).mapNotNull { item ->
                    val fileJson = item.optJSONObject("file") ?: return@mapNotNull null
                    val file = source.file(
                        kind,
                        fileJson.optString("name"),
                        fileJson.optString("url"),
                        fileJson.optLong("size"),
                        sha1 = fileJson.optString("sha1"),
                    ) ?: return@mapNotNull null
                    val versionId = item.optString("id")
                    if (!idPattern.matches(versionId)) return@mapNotNull null
                    val loaders = item.strings("loaders").take(12)
                    // The game version must match exactly, and the requested loader must be among
                    // the first 12 listed.
                    if (item.optString("gameVersion") != gameVersion || kind.catalogLoader !in loaders) {
                        null
                    } else {
                        // A label equal to the file name is dropped, so for label "a.jar" on file
                        // "a.jar" the file's display name is used.
                        val label = item.catalogText("label", 160).takeIf { it != file.name }.orEmpty()
                        CatalogVersion(versionId, label.ifEmpty { displayFileName(file.name) }, item.optString("channel"), loaders, file, id, gameVersion, requiredDependencies(item))
                    }
                }.distinctBy { it.id }.toList(),
            )
        }
    }

    private fun requiredDependencies(item: JSONObject): List<CatalogDependency>? {
        val array = item.optJSONArray("requiredDependencies") ?: return null
        if (array.length() > 32) return null
        // A missing array, more than 32 entries or any entry that is not a matching string makes
        // the result null. An empty array gives an empty list, and ["7", "7"] gives one
        // dependency.
        return List(array.length()) { index -> (array.opt(index) as? String)?.takeIf(idPattern::matches)?.let(::CatalogDependency) ?: return null }.distinct()
    }

    private fun filters(builder: HttpUrl.Builder, kind: ContentKind, gameVersion: String) =
        builder.addQueryParameter("kind", kind.folder).addQueryParameter("gameVersion", gameVersion)

}
