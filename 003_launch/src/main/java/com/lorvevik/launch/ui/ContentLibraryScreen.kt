/*
 * Shows the mod or shader library as a Compose screen. One tab lists the files stored on the
 * device, and the other tabs search an online catalog. ContentLibraryScreen turns the route string
 * into a ContentKind, and LibraryPage keeps all page state in remembered variables. Two effects do
 * the loading: one reads the local list whenever retry changes, and the other fetches catalog
 * pages whenever the source, query, offset or searchRequest changes. File changes and downloads
 * run on the IO dispatcher and share one working flag, so only one runs at a time. Document
 * pickers send import and export through change.
 */
package com.lorvevik.launch.ui

import android.content.ActivityNotFoundException
import android.content.ContentResolver
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import com.lorvevik.launch.data.CatalogClient
import com.lorvevik.launch.data.CatalogDownloadProgress
import com.lorvevik.launch.data.CatalogProject
import com.lorvevik.launch.data.CatalogSource
import com.lorvevik.launch.data.ContentKind
import com.lorvevik.launch.data.ContentLibraryException
import com.lorvevik.launch.data.ContentLibraryStore
import com.lorvevik.launch.data.LibraryDisplayEntry
import com.lorvevik.launch.data.LocalSettings
import com.lorvevik.launch.game.GameInstaller
import com.lorvevik.launch.game.ManagedModStatus
import com.lorvevik.launch.game.ManagedMods
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.IOException

/**
 * An unknown kind string returns before anything is composed, so the screen stays empty.
 */
@Composable
fun ContentLibraryScreen(kind: String) {
    val contentKind = when (kind) {
        "mods" -> ContentKind.MODS
        "shaders" -> ContentKind.SHADERS
        else -> return
    }
    // Keying on the kind throws away every remembered value of the old page when the kind changes,
    // so mod state never carries over into the shader page.
    key(contentKind) {
        LibraryPage(contentKind)
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun LibraryPage(kind: ContentKind) {
    val context = LocalContext.current.applicationContext
    val resolver = context.contentResolver
    // The store is rooted at the app's filesDir and is built again only if the context changes.
    val store = remember(context) { ContentLibraryStore(context.filesDir) }
    val settings = remember(context) { LocalSettings(context) }
    // Mirrors includeUserMods for mods and experimentalShaders for shaders. The toggle callback in
    // LibraryControls writes the new value back to the same setting.
    var active by remember(kind) {
        mutableStateOf(if (kind == ContentKind.MODS) settings.includeUserMods else settings.experimentalShaders)
    }
    val shaderError = remember(context) { GameInstaller.shaderSupportError(context) }
    // Runs once per shaderError value. It only acts on the shader page, where it turns off both
    // the local flag and the stored setting.
    LaunchedEffect(shaderError) {
        // Shaders cannot stay enabled on a device without shader support.
        if (kind == ContentKind.SHADERS && shaderError != null) {
            active = false
            settings.experimentalShaders = false
        }
    }
    val catalog = remember { CatalogClient() }
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    // Saved across configuration changes. A tab whose source is null shows the local library, and
    // any other tab shows catalog search.
    var selectedTab by rememberSaveable { mutableStateOf(LibraryTab.INSTALLED) }
    val source = selectedTab.source
    var entries by remember { mutableStateOf<List<LibraryDisplayEntry>?>(null) }
    var loading by remember { mutableStateOf(true) }
    var working by remember { mutableStateOf(false) }
    val busy = loading || working
    // Counter whose only job is to restart the load effect. Incrementing it re-reads the local
    // list.
    var retry by remember { mutableStateOf(0) }
    var managedStatuses by remember { mutableStateOf<Map<String, ManagedModStatus>>(emptyMap()) }
    var shadersEnabled by remember { mutableStateOf(settings.experimentalShaders) }
    // Runs on every resume, including the first. It re-reads the shader setting and bumps retry,
    // so both the flag and the list are read again each time the screen comes back.
    LifecycleResumeEffect(kind) {
        shadersEnabled = settings.experimentalShaders
        retry++
        onPauseOrDispose { }
    }
    var message by remember { mutableStateOf<LibraryMessage?>(null) }
    // Both names survive recreation. The export result callback needs pendingExport to know which
    // file the chosen document should receive.
    var pendingDelete by rememberSaveable { mutableStateOf<String?>(null) }
    var pendingExport by rememberSaveable { mutableStateOf<String?>(null) }
    // queryInput is the live field text. query changes only in submitSearch, so typing alone never
    // starts a search.
    var queryInput by rememberSaveable { mutableStateOf("") }
    var query by rememberSaveable { mutableStateOf("") }
    var offset by remember { mutableStateOf(0) }
    // Offset of the page that the last result says comes next. Null means there are no more pages.
    var nextOffset by remember { mutableStateOf<Int?>(null) }
    // Changing this counter re-runs the search even when the query and offset stay the same, for
    // example on retry.
    var searchRequest by remember { mutableStateOf(0) }
    var projects by remember { mutableStateOf<List<CatalogProject>>(emptyList()) }
    // Starts true on a catalog tab so the progress bar shows before the first search effect runs.
    var searching by remember { mutableStateOf(source != null) }
    var searchError by remember { mutableStateOf<String?>(null) }
    var downloadingId by remember { mutableStateOf<String?>(null) }
    // Paired with a project id so that only that project's row shows the message.
    var downloadMessage by remember { mutableStateOf<Pair<String, LibraryMessage>?>(null) }
    // A StateFlow lets the download callback publish progress from the IO dispatcher, and
    // collectAsState feeds it into composition.
    val progressFlow = remember { MutableStateFlow<CatalogDownloadProgress?>(null) }
    val downloadProgress by progressFlow.collectAsState()
    // Keying by tab gives each tab fresh scroll state, so switching tabs starts at the top.
    val listState = key(selectedTab) { rememberLazyListState() }

    // On failure, entries keeps its previous value. If the very first load fails, entries stays
    // null, which shows the retry button. An existing message is never overwritten.
    LaunchedEffect(store, retry) {
        loading = true
        try {
            entries = withContext(Dispatchers.IO) { store.listForDisplay(kind) }
            if (kind == ContentKind.MODS) {
                managedStatuses = GameInstaller(context).managedModStatuses()
            }
        } catch (_: IOException) {
            if (message == null) {
                message = LibraryMessage("Kütüphane okunamadı.", true)
            }
        } catch (_: SecurityException) {
            if (message == null) {
                message = LibraryMessage("Kütüphaneye erişilemedi.", true)
            }
        } finally {
            loading = false
        }
    }

    // The effect reads these captured values, so every page it stores belongs to the request that
    // started it.
    val requestedQuery = query
    val requestedOffset = offset
    LaunchedEffect(source, requestedQuery, requestedOffset, searchRequest) {
        // The local tab has no catalog, so the effect does nothing there.
        if (source == null) return@LaunchedEffect
        searching = true
        searchError = null
        try {
            val page = withContext(Dispatchers.IO) {
                searchCatalogPage(catalog, source, kind, requestedQuery, requestedOffset)
            }
            // A later page may repeat projects that are already listed.
            projects = ((if (requestedOffset == 0) emptyList() else projects) + page.projects).distinctBy { it.id }
            nextOffset = page.nextOffset
        } catch (e: IOException) {
            searchError = e.message ?: "Katalog okunamadı."
        } finally {
            // When a key changes, the running coroutine is cancelled and a new run sets searching
            // again. This check stops the cancelled run's finally block from clearing searching
            // while the new request is still pending.
            if (currentCoroutineContext().isActive) {
                searching = false
            }
        }
    }

    // Clears the paging and results but not query. Callers decide what the next search is.
    fun resetSearch() {
        offset = 0
        nextOffset = null
        projects = emptyList()
        searchError = null
        downloadMessage = null
    }

    // Resetting offset and incrementing searchRequest makes sure the effect restarts. With offset
    // already 0 and the same text submitted again, searchRequest is the only key that changes.
    fun submitSearch() {
        focusManager.clearFocus()
        resetSearch()
        query = queryInput.trim()
        searching = true
        searchRequest++
    }

    // The working guard drops a call while another change or download is running. The action and
    // the re-listing both run on IO, so entries shows the state after the action. If the action
    // throws, entries stays as it was and only the message changes.
    fun change(success: String, action: () -> Unit) {
        if (working) return
        working = true
        message = null
        scope.launch {
            try {
                entries = withContext(Dispatchers.IO) {
                    action()
                    store.listForDisplay(kind)
                }
                message = LibraryMessage(success)
            } catch (e: ContentLibraryException) {
                message = LibraryMessage(e.message ?: "", true)
            } catch (_: IOException) {
                message = LibraryMessage(
                    "Dosya işlemi tamamlanamadı. Dosyayı ve depolama alanını kontrol et.",
                    true,
                )
            } catch (_: SecurityException) {
                message = LibraryMessage("Dosyaya erişilemedi. Dosyayı yeniden seç.", true)
            } finally {
                working = false
            }
        }
    }

    // Shares the working guard with change, so downloads never overlap file operations.
    fun download(source: CatalogSource, project: CatalogProject) {
        if (working) return
        working = true
        downloadingId = project.id
        downloadMessage = null
        progressFlow.value = null
        scope.launch {
            try {
                // downloadAndList pairs the count of added files with a fresh list read after the
                // download. An added count of 0 is reported as the file already being present.
                val (added, updated) = withContext(Dispatchers.IO) {
                    downloadAndList(catalog, source, kind, project, store, settings, shaderError, progressFlow)
                }
                entries = updated
                val text = if (added == 0) "Dosya zaten kütüphanede." else "İndirme tamamlandı."
                downloadMessage = project.id to LibraryMessage(text)
            } catch (e: ContentLibraryException) {
                downloadMessage = project.id to LibraryMessage(e.message ?: "", true)
                // Every failure path bumps retry, so the load effect reads again whatever the
                // store holds after the failed download.
                retry++
            } catch (_: IOException) {
                downloadMessage = project.id to LibraryMessage(
                    "İndirme tamamlanamadı. Bağlantıyı ve depolama alanını kontrol et.",
                    true,
                )
                retry++
            } catch (_: SecurityException) {
                downloadMessage = project.id to LibraryMessage("İndirilen dosyaya erişilemedi.", true)
                retry++
            } finally {
                // Runs on success too, so the progress bar and the downloading state disappear on
                // every path.
                downloadingId = null
                progressFlow.value = null
                working = false
            }
        }
    }

    // A null uri means the picker was cancelled. The display name and the stream are both resolved
    // inside the action, so they run on IO. A missing name or a null stream becomes an exception
    // that change reports as a message.
    val importLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri ->
        if (uri != null) {
            change("Dosya kütüphaneye eklendi.") {
                store.importFile(kind, resolver.displayName(uri)) {
                    resolver.openInputStream(uri)
                        ?: throw IOException("Cannot open selected document")
                }
            }
        }
    }
    // The argument passed to launch is the suggested file name. pendingExport is cleared before
    // uri is checked, so cancelling the picker also clears it and the rows become active again.
    val exportLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument(kind.mimeType),
    ) { uri ->
        val name = pendingExport
        pendingExport = null
        if (uri != null && name != null) {
            change("Dosya seçilen konuma kopyalandı.") {
                store.exportFile(kind, name) {
                    resolver.openOutputStream(uri)
                        ?: throw IOException("Cannot open destination document")
                }
            }
        }
    }

    LauncherSectionPane(
        {
            // Tabs are locked while work runs or an export is pending. Switching tabs resets the
            // search, sets searching right away for catalog tabs and clears the page message.
            for (tab in LibraryTab.entries) {
                CatalogTab(
                    tab.label,
                    selectedTab == tab,
                    !working && pendingExport == null,
                    Modifier,
                    {
                        if (tab != selectedTab) {
                            focusManager.clearFocus()
                            resetSearch()
                            searching = tab.source != null
                            message = null
                            selectedTab = tab
                        }
                    },
                )
            }
        },
    ) {
        // The scale is never below 1, so the breakpoints grow with larger text but never shrink.
        // At a font scale of 1.3, wide needs 806dp and roomy needs 364dp.
        val fontScale = LocalDensity.current.fontScale.coerceAtLeast(1f)
        val wide = maxWidth >= 620.dp * fontScale
        val roomy = maxWidth >= 280.dp * fontScale
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = listState,
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            item {
                FlowRow(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                    itemVerticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = if (kind == ContentKind.MODS) "Modlar" else "Shaderlar",
                        modifier = Modifier.semantics { heading() },
                        style = MaterialTheme.typography.titleLarge,
                    )
                    Text(
                        text = "Minecraft Java 1.21.11",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            // On the local tab the bar follows loading or working. On catalog tabs it follows only
            // searching, because download progress is shown in each row.
            if (source == null && busy || source != null && searching) {
                item {
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                }
            }
            val currentMessage = message
            if (currentMessage != null) {
                item {
                    Text(
                        text = currentMessage.text,
                        modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                        color = if (currentMessage.error) {
                            MaterialTheme.colorScheme.error
                        } else {
                            MaterialTheme.colorScheme.secondary
                        },
                    )
                }
            }
            if (source != null) {
                item {
                    FlowRow(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                        itemVerticalAlignment = Alignment.CenterVertically,
                    ) {
                        OutlinedTextField(
                            value = queryInput,
                            // Drop control characters and cap the query length.
                            onValueChange = { queryInput = it.filter { char -> !char.isISOControl() }.take(100) },
                            modifier = if (roomy) Modifier.weight(1f) else Modifier.fillMaxWidth(),
                            enabled = !working,
                            label = { Text("${source.title} içinde ara") },
                            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                            keyboardActions = KeyboardActions(onSearch = { submitSearch() }),
                            singleLine = true,
                        )
                        // Submitting the same query again still restarts the search through
                        // submitSearch.
                        PixelButton(onClick = ::submitSearch, enabled = !working) {
                            Text("Ara")
                        }
                    }
                }
                // Only the row whose id matches downloadingId receives progress. Every other row
                // gets null.
                items(projects, key = { it.id }) { project ->
                    CatalogProjectRow(
                        project = project,
                        source = source,
                        kind = kind,
                        wide = wide,
                        enabled = !busy && pendingExport == null,
                        // Installed when a library entry came from this source's project.
                        installed = entries.orEmpty().any { it.catalog?.source == source && it.catalog.projectId == project.id },
                        downloading = downloadingId == project.id,
                        progress = downloadProgress?.takeIf { downloadingId == project.id },
                        message = downloadMessage?.takeIf { it.first == project.id }?.second,
                        onDownload = { download(source, project) },
                    )
                }
                val currentSearchError = searchError
                val pendingOffset = nextOffset
                // The error text takes priority over the load-more button and the empty notice.
                // While searching, none of the three is shown.
                if (currentSearchError != null) {
                    item {
                        Text(
                            text = currentSearchError,
                            modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                            color = MaterialTheme.colorScheme.error,
                        )
                        // Re-runs the same query and offset by changing only searchRequest.
                        OutlinedButton(onClick = { searchRequest++ }) {
                            Text("Tekrar dene")
                        }
                    }
                } else if (!searching && pendingOffset != null) {
                    item {
                        // Setting searching first hides this button at once. The new offset
                        // restarts the search effect and appends the next page.
                        OutlinedButton(
                            onClick = {
                                searching = true
                                offset = pendingOffset
                            },
                            enabled = !working,
                        ) {
                            Text("Daha fazla yükle")
                        }
                    }
                } else if (!searching && projects.isEmpty()) {
                    item {
                        Text("Sonuç bulunamadı.")
                    }
                }
            } else {
                if (kind == ContentKind.MODS) {
                    // On the mods page, the managed mods are listed before the user's own files,
                    // each with its status from the last load.
                    items(ManagedMods.catalogMods, key = { "managed:" + it.id }) { mod ->
                        ManagedModRow(
                            mod = mod,
                            status = managedStatuses[mod.id],
                            shadersSelected = shadersEnabled,
                            shadersSupported = shaderError == null,
                        )
                    }
                }
                // Entries is null only while the first load has not yet succeeded. The message is
                // cleared first because the load effect writes a new error only when no message is
                // set.
                if (!busy && entries == null) {
                    item {
                        OutlinedButton(
                            onClick = {
                                message = null
                                retry++
                            },
                        ) {
                            Text("Tekrar dene")
                        }
                    }
                }
                val currentEntries = entries
                // Shown only after a successful load that returned no files, never while loading.
                if (currentEntries != null && currentEntries.isEmpty() && !busy) {
                    item {
                        Text(
                            text = if (kind == ContentKind.MODS) "Eklenen kullanıcı modu yok." else "Kütüphane boş.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
                // The file name is the lazy key, and it is also the name passed to export and
                // delete.
                items(entries.orEmpty(), key = { it.file.name }) { entry ->
                    LibraryFileRow(
                        entry = entry,
                        kind = kind,
                        wide = wide,
                        enabled = !busy && pendingExport == null,
                        onExport = {
                            pendingExport = entry.file.name
                            try {
                                exportLauncher.launch(entry.file.name)
                            } catch (_: ActivityNotFoundException) {
                                pendingExport = null
                                message = LibraryMessage("Bu cihazda dosya seçici açılamadı.", true)
                            }
                        },
                        onDelete = { pendingDelete = entry.file.name },
                    )
                }
                item {
                    LibraryControls(
                        kind,
                        active,
                        if (kind == ContentKind.SHADERS) shaderError else null,
                        entries != null && !busy && pendingExport == null,
                        { enabled ->
                            active = enabled
                            if (kind == ContentKind.MODS) {
                                settings.includeUserMods = enabled
                            } else {
                                settings.experimentalShaders = enabled
                            }
                        },
                        {
                            try {
                                // Offers documents of every MIME type in the picker.
                                importLauncher.launch(arrayOf("*/*"))
                            } catch (_: ActivityNotFoundException) {
                                message = LibraryMessage("Bu cihazda dosya seçici açılamadı.", true)
                            }
                        },
                    )
                }
            }
        }
    }

    // The dialog stays open while pendingDelete holds a name, and the name is saved across
    // recreation.
    val deleteName = pendingDelete
    if (deleteName != null) {
        AlertDialog(
            onDismissRequest = { pendingDelete = null },
            confirmButton = {
                Button(
                    onClick = {
                        pendingDelete = null
                        change("Kütüphanedeki kopya silindi.") {
                            store.delete(kind, deleteName)
                        }
                    },
                    enabled = !busy,
                ) {
                    Text("Sil")
                }
            },
            dismissButton = {
                TextButton(onClick = { pendingDelete = null }) {
                    Text("Vazgeç")
                }
            },
            title = { Text("Kopya silinsin mi?") },
            text = {
                Text(entries.orEmpty().firstOrNull { it.file.name == deleteName }?.title ?: deleteName)
            },
        )
    }
}

internal val ContentKind.loaderName: String
    get() = if (this == ContentKind.MODS) "Fabric" else "Iris"

/**
 * A null cursor, an empty result, a missing column or a null value all fall through to the
 * exception. change reports that exception's message to the user.
 */
private fun ContentResolver.displayName(uri: Uri): String =
    query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
        val column = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
        if (column >= 0 && cursor.moveToFirst()) cursor.getString(column) else null
    } ?: throw ContentLibraryException("Seçilen dosyanın adı okunamadı.")
