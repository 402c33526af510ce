/*
 * Binds one catalog project and its source to the shared download state, so a result row's
 * download button can take a single no-argument handler. Calling it forwards everything to
 * download, together with the progress flow, coroutine scope and library states, plus the catalog
 * client, store and settings.
 */
package com.lorvevik.launch.ui

import androidx.compose.runtime.MutableState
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

/**
 * shaderError is captured as a plain value when the handler is built, unlike the mutable state
 * holders, which are shared.
 */
internal class DownloadAction(
    private val source: CatalogSource,
    private val project: CatalogProject,
    private val progressFlow: MutableStateFlow<CatalogDownloadProgress?>,
    private val scope: CoroutineScope,
    private val working: MutableState<Boolean>,
    private val downloadingId: MutableState<String?>,
    private val downloadMessage: MutableState<Pair<String, LibraryMessage>?>,
    private val catalog: CatalogClient,
    private val kind: ContentKind,
    private val store: ContentLibraryStore,
    private val settings: LocalSettings,
    private val shaderError: String?,
    private val entries: MutableState<List<LibraryDisplayEntry>>,
    private val retry: MutableState<Int>
) : () -> Unit {
    /**
     * download takes source and project last, unlike the constructor order.
     */
    override fun invoke() = download(
        progressFlow,
        scope,
        working,
        downloadingId,
        downloadMessage,
        catalog,
        kind,
        store,
        settings,
        shaderError,
        entries,
        retry,
        source,
        project
    )
}
