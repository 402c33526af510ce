/*
 * Downloads one catalog project into the library. It fetches the project's versions for the fixed
 * version string, refuses sources that forbid in-app downloads, then picks a release. It downloads
 * that release with deduplicated progress updates and returns the imported value with the
 * refreshed entry list. Failures surface as ContentLibraryException with a user-facing message.
 */
package com.lorvevik.launch.ui

import com.lorvevik.launch.data.CatalogClient
import com.lorvevik.launch.data.CatalogDownloadProgress
import com.lorvevik.launch.data.CatalogProject
import com.lorvevik.launch.data.CatalogSource
import com.lorvevik.launch.data.ContentKind
import com.lorvevik.launch.data.ContentLibraryException
import com.lorvevik.launch.data.ContentLibraryStore
import com.lorvevik.launch.data.LibraryDisplayEntry
import com.lorvevik.launch.data.LocalSettings
import com.lorvevik.launch.data.selectCatalogRelease
import kotlinx.coroutines.flow.MutableStateFlow

internal suspend fun downloadAndList(
    catalog: CatalogClient,
    source: CatalogSource,
    kind: ContentKind,
    project: CatalogProject,
    store: ContentLibraryStore,
    settings: LocalSettings,
    shaderError: String?,
    progressFlow: MutableStateFlow<CatalogDownloadProgress?>
): Pair<Int, List<LibraryDisplayEntry>> {
    val versions = catalog.versions(source, kind, "1.21.11", project.id)
    if (!versions.canDownload) throw ContentLibraryException(
        "${source.title} uygulama içi indirmeye izin vermiyor."
    )
    // A null selection means no suitable release exists, so nothing is downloaded.
    val release = selectCatalogRelease(kind, versions) ?: throw ContentLibraryException(
        "Minecraft 1.21.11 ve ${kind.loaderName} için doğrulanabilir kararlı sürüm bulunamadı."
    )
    // Shader optimisation needs both the setting turned on and no recorded shader error.
    val optimizeShaders = settings.experimentalShaders && shaderError == null
    val imported = catalog.downloadVersion(
        source, kind, release, store, project, optimizeShaders
    ) { next ->
        // Publish only when the visible progress actually changes.
        val current = progressFlow.value
        // Example: two updates at 40 percent publish only once, but a change in verifying
        // publishes even at the same percent.
        if (
            current == null ||
            current.percent != next.percent ||
            current.verifying != next.verifying
        ) progressFlow.value = next
    }
    return imported to store.listForDisplay(kind)
}
