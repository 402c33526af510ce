/*
 * Binds one catalog project and its source to the shared download function, together with the
 * progress flow, coroutine scope, catalog client, store, settings and the screen states it takes.
 * A project's download button gets a ready-made handler, and calling it only forwards everything
 * to download.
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

internal class DownloadProjectAction(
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
    private val shaderError: String,
    private val entries: MutableState<List<LibraryDisplayEntry>>,
    private val retry: MutableState<Int>
) : () -> Unit {
    override fun invoke() {
        // Source and project come last here, although they lead the constructor. Match download's
        // own parameter order when editing this call, because each argument is placed by position.
        download(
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
}
