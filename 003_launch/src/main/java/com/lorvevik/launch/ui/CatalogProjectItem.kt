/*
 * Draws one catalog project row of a lazy list, picked by index. It works out the installed,
 * downloading, progress and message values from shared state and builds the row's download action.
 * Every row shares one downloading id, one progress value and one message pair. Each is filtered
 * by project id, so only the matching row shows it.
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

class CatalogProjectItem(
    private val items: List<CatalogProject>,
    private val source: CatalogSource?,
    private val kind: ContentKind,
    private val wide: Boolean,
    private val busy: Boolean,
    private val progressFlow: MutableStateFlow<CatalogDownloadProgress?>,
    private val scope: CoroutineScope,
    private val catalog: CatalogClient,
    private val store: ContentLibraryStore,
    private val settings: LocalSettings,
    private val shaderError: String?,
    private val entriesState: MutableState<List<LibraryDisplayEntry>?>,
    private val pendingExportState: MutableState<ExportLibraryFilePicker.PendingExport?>,
    private val downloadingIdState: MutableState<String?>,
    private val progressState: State<CatalogDownloadProgress?>,
    private val downloadMessageState: MutableState<Pair<String, LibraryMessage>?>,
    private val workingState: MutableState<String?>,
    private val retryState: MutableState<Int?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val project = items[index]
        // A null entry list counts as empty, so the project shows as not installed. An entry
        // counts only if it has a catalog link with the same source and project id; entries
        // without one are skipped.
        val installed = entriesState.value.orEmpty().any {
            // Within this lambda, this local catalog is the entry's link and hides the
            // CatalogClient field.
            val catalog = it.catalog
            catalog != null && catalog.source == source && catalog.projectId == project.id
        }
        // Example: if downloadingIdState is "abc", the row for "xyz" gets downloading false and
        // progress null.
        CatalogProjectRow(
            project = project,
            source = source,
            kind = kind,
            wide = wide,
            actionsEnabled = !busy && pendingExportState.value == null,
            installed = installed,
            downloading = downloadingIdState.value == project.id,
            progress = progressState.value.takeIf { downloadingIdState.value == project.id },
            message = downloadMessageState.value?.takeIf { it.first == project.id }?.second,
            onDownload = remember(progressFlow, this.scope, catalog, kind, store, settings, shaderError, source, project) {
                // this.scope is needed because the invoke parameter scope, a LazyItemScope, hides
                // the CoroutineScope field. The action is remembered, keyed on the project, source
                // and services.
                CatalogProjectDownloadAction(
                    source, project, progressFlow, this.scope, workingState, downloadingIdState,
                    downloadMessageState, catalog, kind, store, settings, shaderError, entriesState, retryState,
                )
            },
        )
    }
}
