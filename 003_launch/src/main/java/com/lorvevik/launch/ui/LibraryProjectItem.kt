/*
 * Renders one catalog project as a lazy list row, working out whether it is installed, is
 * downloading or has a message from state holders that every row shares. The invoke method picks
 * the project by index and scans the library entries for a matching catalog source and project id.
 * It then builds a remembered LibraryProjectAction that gets the same mutable holders, so a
 * download it starts shows up in every row through downloadingIdDelegate, progressDelegate and
 * downloadMessageDelegate. Only one project can be marked as downloading at a time, because that
 * holder stores a single id.
 */
package com.lorvevik.launch.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import com.lorvevik.launch.data.CatalogClient
import com.lorvevik.launch.data.CatalogDownloadProgress
import com.lorvevik.launch.data.CatalogProject
import com.lorvevik.launch.data.CatalogSource
import com.lorvevik.launch.data.ContentKind
import com.lorvevik.launch.data.ContentLibraryStore
import com.lorvevik.launch.data.LibraryDisplayEntry
import com.lorvevik.launch.data.LocalSettings

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow

class LibraryProjectItem(
    private val items: List<CatalogProject>,
    private val source: CatalogSource?,
    private val kind: ContentKind,
    private val wide: Boolean,
    private val busy: Boolean,
    private val progressFlow: MutableStateFlow<CatalogDownloadProgress?>,
    private val coroutineScope: CoroutineScope,
    private val catalog: CatalogClient,
    private val store: ContentLibraryStore,
    private val settings: LocalSettings,
    private val shaderError: String?,
    private val entriesDelegate: MutableState<List<LibraryDisplayEntry>?>,
    private val pendingExportDelegate: MutableState<ExportTarget?>,
    private val downloadingIdDelegate: MutableState<String?>,
    private val progressDelegate: State<CatalogDownloadProgress?>,
    private val downloadMessageDelegate: MutableState<Pair<String, LibraryMessage>?>,
    private val workingDelegate: MutableState<Boolean>,
    private val retryDelegate: MutableState<Int>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must lie within items, or the lookup throws.
        val project = items[index]
        val entries = entriesDelegate.value
        // A project counts as installed only when an entry has catalog data whose source and
        // project id both match, so a matching source with a different id is not installed; a null
        // entry list gives false.
        val installed =
            entries.orEmpty().any {
                val installedCatalog = it.catalog
                installedCatalog != null &&
                    installedCatalog.source == source &&
                    installedCatalog.projectId == project.id
            }
        // Rows accept input only when nothing is busy and no export is pending.
        val enabled = !busy && pendingExportDelegate.value == null
        val downloading = downloadingIdDelegate.value == project.id
        // Progress goes only to the row whose id equals the downloading id, so other rows get null
        // even while a download runs.
        val activeState =
            progressDelegate.value.takeIf {
                downloadingIdDelegate.value == project.id
            }
        // The message pair is keyed by project id, so a message appears only on the row it was
        // posted for.
        val message =
            downloadMessageDelegate.value
                ?.takeIf { it.first == project.id }
                ?.second
        // The action is rebuilt only when a listed key changes; the delegates are not keys, so
        // replacing only a delegate leaves the old action in place.
        val action =
            remember(progressFlow, coroutineScope, catalog, kind, store, settings, shaderError, source, project) {
                LibraryProjectAction(
                    source = source,
                    project = project,
                    progressFlow = progressFlow,
                    coroutineScope = coroutineScope,
                    workingDelegate = workingDelegate,
                    downloadingIdDelegate = downloadingIdDelegate,
                    downloadMessageDelegate = downloadMessageDelegate,
                    catalog = catalog,
                    kind = kind,
                    store = store,
                    settings = settings,
                    shaderError = shaderError,
                    entriesDelegate = entriesDelegate,
                    retryDelegate = retryDelegate,
                )
            }
        CatalogProjectRow(
            project = project,
            source = source,
            kind = kind,
            wide = wide,
            busy = !enabled,
            installed = installed,
            downloading = downloading,
            downloadState = activeState,
            downloadMessage = message,
            action = action,
        )
    }
}
