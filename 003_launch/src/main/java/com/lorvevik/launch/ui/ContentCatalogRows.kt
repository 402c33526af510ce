/*
 * Renders the Compose rows and cards for the content catalog and the local library:
 * launcher-managed mods, catalog search results with download state, imported files, and the
 * library controls. Each row is wrapped in CatalogCard and uses CatalogDetail for secondary text.
 * Each row shows a 50 dp icon through ContentArtwork. ContentArtwork draws a vector placeholder
 * until loadArtwork returns a bitmap. The bitmap comes from an archive's embedded icon, a catalog
 * icon URL, or a URL recovered through CatalogClient, in that order. Decoded icons are downscaled
 * by decodeIcon and kept in one shared, byte-bounded LruCache keyed by archive, catalog entry or
 * URL.
 */
package com.lorvevik.launch.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.text.format.Formatter
import android.util.LruCache
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.lorvevik.launch.data.ArchiveArtwork
import com.lorvevik.launch.data.CatalogArtwork
import com.lorvevik.launch.data.CatalogClient
import com.lorvevik.launch.data.CatalogDescription
import com.lorvevik.launch.data.CatalogDescriptions
import com.lorvevik.launch.data.CatalogDownloadProgress
import com.lorvevik.launch.data.CatalogProject
import com.lorvevik.launch.data.CatalogSource
import com.lorvevik.launch.data.ContentKind
import com.lorvevik.launch.data.InstalledCatalogMetadata
import com.lorvevik.launch.data.LibraryDisplayEntry
import com.lorvevik.launch.data.isManagedProject
import com.lorvevik.launch.data.readIcon
import com.lorvevik.launch.game.ManagedModStatus
import com.lorvevik.launch.game.ManagedMods
import java.io.File
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl

/**
 * Shows one launcher-pinned catalog mod, combining its pinned metadata with the last known install
 * status and the current shader profile choice.
 */
@Composable
fun ManagedModRow(
    mod: ManagedMods.CatalogMod,
    status: ManagedModStatus?,
    shadersSelected: Boolean,
    shadersSupported: Boolean
) {
    val context = LocalContext.current
    // Archive artwork exists only once the mod is installed, so the remember key includes
    // status?.installed to rebuild it when installation completes. A null status or an uninstalled
    // mod leaves artwork null, and the row falls back to catalog artwork.
    val artwork = remember(context, mod.pin, status?.installed) {
        status?.takeIf { it.installed }?.let {
            val root = File(context.noBackupFilesDir, ManagedMods.PRIVATE_DIRECTORY)
            ArchiveArtwork(File(root, mod.pin.path), ContentKind.MODS, mod.pin.expected.size)
        }
    }
    // Derives the project id from the pinned download URL's path segment after "/data/": a URL of
    // the form host/data/abc123/versions/x yields "abc123", which ContentArtwork can use to
    // recover an icon.
    val catalogArtwork = remember(mod) {
        CatalogArtwork(
            source = CatalogSource.MODRINTH,
            url = null,
            projectId = mod.pin.url.substringAfter("/data/").substringBefore('/'),
            title = mod.name
        )
    }
    val shaderMod = mod.pin in ManagedMods.shaderMods
    val description = when (mod.id) {
        "sodium" -> "Shader profilinde çizim performansını iyileştirir. Başlatıcı, Iris ve Android grafik motoruyla uyumlu sürümü seçer."
        "iris" -> "Shader paketlerini çalıştırır. Başlatıcı, desteklenen cihazlarda Iris’i uyumlu Sodium sürümüyle birlikte kurar."
        "fabric-api" -> "Fabric modlarının ortak bağımlılığı. Başlatıcı, Minecraft sürümüyle uyumlu Fabric API’yi sabitler."
        else -> null
    }
    // Branches are checked top to bottom. Known status wins over shader-profile state, so an
    // installed shader mod reports as installed even when shaders are off; the extra line below
    // covers that case.
    val state = when {
        status == null -> "Kurulum durumu bilinmiyor"
        status.initialized && status.installed -> "Son oyun başlangıcında Fabric yükledi"
        status.installed -> "Kurulu"
        shaderMod && !shadersSupported -> "Bu cihazda kullanılamıyor"
        shaderMod && !shadersSelected -> "Shader profili açılınca kurulur"
        else -> "Oyun başlatılınca kurulur"
    }
    CatalogCard {
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            ContentArtwork(ContentKind.MODS, artwork, catalogArtwork)
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(3.dp)
            ) {
                Text(mod.name, style = MaterialTheme.typography.titleMedium)
                CatalogDetail("${mod.version} · Başlatıcı yönetiyor", maxLines = 2)
                CatalogDetail(state, maxLines = 2)
                // Added only for shader mods that are installed while the shader profile is off,
                // telling the user why the installed mod will not take effect or cannot be used
                // here.
                if (shaderMod && status?.installed == true && !shadersSelected) {
                    CatalogDetail(
                        if (shadersSupported) {
                            "Sonraki başlatma için shader profili kapalı"
                        } else {
                            "Bu cihazda kullanılamıyor"
                        },
                        maxLines = 2
                    )
                }
            }
        }
        // Only the three known mod ids have a long description; any other id renders no
        // description line.
        description?.let {
            CatalogDetail(it, maxLines = Int.MAX_VALUE)
        }
    }
}

/**
 * Pill-shaped tab button; the current tab gets the secondary container colour plus a 1 dp outline,
 * and other tabs use a translucent surface variant.
 */
@Composable
fun CatalogTab(
    label: String,
    current: Boolean,
    enabled: Boolean,
    modifier: Modifier,
    onClick: () -> Unit
) {
    FilledTonalButton(
        onClick = onClick,
        enabled = enabled,
        modifier = modifier.heightIn(min = 44.dp),
        shape = RoundedCornerShape(50),
        colors = ButtonDefaults.filledTonalButtonColors(
            containerColor = if (current) {
                MaterialTheme.colorScheme.secondaryContainer
            } else {
                MaterialTheme.colorScheme.surfaceVariant.copy(alpha = .8f)
            },
            contentColor = MaterialTheme.colorScheme.onSurface
        ),
        border = if (current) {
            BorderStroke(1.dp, MaterialTheme.colorScheme.secondary)
        } else {
            null
        },
        contentPadding = PaddingValues(horizontal = 4.dp, vertical = 6.dp)
    ) {
        Text(
            label,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/**
 * One search result. The wide flag chooses between a single-row layout with the source and action
 * on the right, and a stacked layout with the source folded into the subtitle and the action
 * below.
 */
@Composable
fun CatalogProjectRow(
    project: CatalogProject,
    source: CatalogSource,
    kind: ContentKind,
    wide: Boolean,
    enabled: Boolean,
    installed: Boolean,
    downloading: Boolean,
    progress: CatalogDownloadProgress?,
    message: LibraryMessage?,
    onDownload: () -> Unit
) {
    // Memoised on project id, source and kind so the managed-project lookup is not repeated on
    // every recomposition.
    val managed = remember(project.id, source, kind) {
        isManagedProject(source, kind, project.id)
    }
    CatalogCard {
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            ContentArtwork(
                kind,
                catalog = CatalogArtwork(
                    source = source,
                    url = project.iconUrl
                )
            )
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(3.dp)
            ) {
                Text(
                    project.title,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.titleMedium
                )
                // In wide mode the source title is shown as its own column, so the subtitle
                // carries only the author. Blank parts are filtered so an empty author does not
                // leave a dangling separator.
                val subtitle = if (wide) {
                    project.author
                } else {
                    listOf(project.author, source.title)
                        .filter { it.isNotBlank() }
                        .joinToString(" · ")
                }
                if (subtitle.isNotBlank()) {
                    CatalogDetail(subtitle)
                }
                if (project.description.isNotBlank()) {
                    CatalogDescriptionText(project.description)
                }
            }
            if (wide) {
                CatalogDetail(source.title)
                CatalogDownloadAction(
                    project.canDownload,
                    managed,
                    installed,
                    downloading,
                    enabled,
                    onDownload
                )
            }
        }
        if (!wide) {
            CatalogDownloadAction(
                project.canDownload,
                managed,
                installed,
                downloading,
                enabled,
                onDownload
            )
        }
        // A null progress while downloading means no byte counts exist yet, so an indeterminate
        // bar is shown. Once progress arrives the bar is determinate, for example percent 45 gives
        // 0.45.
        if (downloading) {
            if (progress == null) {
                CatalogDetail("Uyumlu sürüm ve bağımlılıklar kontrol ediliyor…")
                LinearProgressIndicator(
                    modifier = Modifier.fillMaxWidth()
                )
            } else {
                val state = if (progress.verifying) "Doğrulanıyor" else "İndiriliyor"
                CatalogDetail("$state · %${progress.percent}")
                // The progress lambda is remembered per progress value so the indicator gets a
                // stable lambda until a new progress object arrives.
                LinearProgressIndicator(
                    progress = remember<() -> Float>(progress) {
                        { progress.percent / 100f }
                    },
                    modifier = Modifier.fillMaxWidth()
                )
            }
        }
        // The polite live region makes screen readers announce success or error messages when they
        // appear without interrupting current speech.
        if (message != null) {
            Text(
                message.text,
                color = if (message.error) {
                    MaterialTheme.colorScheme.error
                } else {
                    MaterialTheme.colorScheme.secondary
                },
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.semantics {
                    liveRegion = LiveRegionMode.Polite
                }
            )
        }
    }
}

/**
 * Picks the download control by priority: managed projects never get a button, then projects
 * without download permission, then already installed ones. An installed project that is
 * downloading still shows the button, disabled and labelled as downloading.
 */
@Composable
private fun CatalogDownloadAction(
    canDownload: Boolean,
    managed: Boolean,
    installed: Boolean,
    downloading: Boolean,
    enabled: Boolean,
    onDownload: () -> Unit
) {
    when {
        managed -> CatalogDetail("Başlatıcı yönetiyor")
        !canDownload -> CatalogDetail("İndirme izni yok")
        installed && !downloading -> CatalogDetail("Yüklü")
        else -> {
            PixelButton(
                onClick = onDownload,
                enabled = enabled && !downloading,
                tone = ButtonTone.PRIMARY
            ) {
                Text(if (downloading) "İndiriliyor" else "İndir")
            }
        }
    }
}

/**
 * Shows the description text and swaps it for the translated result once
 * CatalogDescriptions.inTurkish returns. The attribution line appears only when the result is
 * marked translated.
 */
@Composable
private fun CatalogDescriptionText(original: String) {
    val description by produceState(initialValue = CatalogDescription(original), key1 = original) {
        // produceState's state is not keyed, so when original changes this reset drops the
        // previous project's translation before the new lookup finishes.
        value = CatalogDescription(original)
        value = CatalogDescriptions.inTurkish(original)
    }
    Text(
        description.text,
        maxLines = 3,
        overflow = TextOverflow.Ellipsis,
        style = MaterialTheme.typography.bodySmall
    )
    if (description.translated) {
        CatalogDetail("Google Translate ile çevrildi")
    }
}

/**
 * One imported library file with export and remove actions. Catalog metadata, when present,
 * supplies the icon source and origin label; otherwise the row labels the file as local.
 */
@Composable
fun LibraryFileRow(
    entry: LibraryDisplayEntry,
    kind: ContentKind,
    wide: Boolean,
    enabled: Boolean,
    onExport: () -> Unit,
    onDelete: () -> Unit
) {
    val meta = entry.catalog
    val context = LocalContext.current
    val modifiedDate = remember(entry.modifiedAt) {
        // A modification time of zero or below is treated as unknown and yields no date, rather
        // than formatting the epoch.
        entry.modifiedAt.takeIf { it > 0L }?.let {
            CatalogDate.withZone(ZoneId.systemDefault())
                .format(Instant.ofEpochMilli(it))
        }
    }
    val version = entry.version?.takeIf(String::isNotBlank)?.let { "Sürüm $it" }
    // Origin label: the catalog source title if the file came from a catalog, otherwise a
    // local-file label for mods or a local-package label for other kinds.
    val origin = meta?.source?.title ?: if (kind == ContentKind.MODS) {
        "Yerel dosya"
    } else {
        "Yerel paket"
    }
    CatalogCard {
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            ContentArtwork(
                kind,
                entry.artwork,
                meta?.let {
                    CatalogArtwork(
                        source = it.source,
                        url = it.iconUrl,
                        projectId = it.projectId,
                        title = it.title
                    )
                }
            )
            // In wide mode the title column takes weight 2 against weight 1 each for version and
            // date, so the title gets half of the space the three weighted columns share.
            Column(
                modifier = Modifier.weight(if (wide) 2f else 1f),
                verticalArrangement = Arrangement.Top
            ) {
                Text(
                    entry.title,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.titleMedium
                )
                if (!wide) {
                    // The narrow layout collapses version, date and origin into one line;
                    // listOfNotNull drops a missing version or date instead of printing an empty
                    // segment.
                    CatalogDetail(
                        listOfNotNull(version, modifiedDate, origin)
                            .joinToString(" · ")
                    )
                }
                CatalogDetail(Formatter.formatShortFileSize(context, entry.file.sizeBytes))
                if (entry.managedCopy) {
                    CatalogDetail(
                        "Oyun başlatıcının yönettiği kopyayı kullanır.",
                        maxLines = 2
                    )
                }
            }
            if (wide) {
                Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    version?.let { CatalogDetail(it, maxLines = 2) }
                }
                Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    modifiedDate?.let { CatalogDetail(it, maxLines = 2) }
                }
                CatalogDetail(origin)
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top
        ) {
            TextButton(onClick = onExport, enabled = enabled) {
                Text("Dışa aktar")
            }
            TextButton(onClick = onDelete, enabled = enabled) {
                Text("Kaldır")
            }
        }
    }
}

/**
 * Top-of-library card holding the enable switch, an explanation, any shader error, and the import
 * button for the current content kind.
 */
@Composable
fun LibraryControls(
    kind: ContentKind,
    active: Boolean,
    shaderError: String?,
    canImport: Boolean,
    onActiveChange: (Boolean) -> Unit,
    onImport: () -> Unit
) {
    CatalogCard {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = if (kind == ContentKind.MODS) {
                    "Kullanıcı modlarını yükle"
                } else {
                    "Iris shader desteği · deneysel"
                },
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleSmall
            )
            Switch(
                checked = active,
                onCheckedChange = onActiveChange,
                enabled = active || shaderError == null
            )
        }
        CatalogDetail(
            if (kind == ContentKind.MODS) {
                "Açıkken kütüphanendeki Fabric 1.21.11 modları sonraki oyun açılışında yüklenir."
            } else {
                "Açıkken Iris yüklenir ve paketler oyun içindeki shader menüsüne aktarılır. Paketi oyun içinden seç."
            },
            maxLines = Int.MAX_VALUE
        )
        shaderError?.let {
            CatalogDetail(it, maxLines = Int.MAX_VALUE)
        }
        PixelButton(
            onClick = onImport,
            enabled = canImport
        ) {
            // The button label comes from the kind's file extension with the leading dot removed
            // and uppercased, so an extension of ".zip" would read "ZIP".
            Text("${kind.extension.removePrefix(".").uppercase()} dosyası içe aktar")
        }
        CatalogDetail("Dosya başına en fazla 64 MiB.")
    }
}

/**
 * Shared card container; every row places its content in this padded column with 5 dp spacing
 * between children.
 */
@Composable
private fun CatalogCard(content: @Composable () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = CatalogCardShape,
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = .82f),
        contentColor = MaterialTheme.colorScheme.onSurface
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(5.dp)
        ) {
            content()
        }
    }
}

/**
 * Secondary text style used throughout. It defaults to a single ellipsised line; callers pass
 * Int.MAX_VALUE for text that must show in full.
 */
@Composable
private fun CatalogDetail(
    value: String,
    maxLines: Int = 1
) {
    Text(
        value,
        maxLines = maxLines,
        overflow = TextOverflow.Ellipsis,
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant
    )
}

private val CatalogCardShape = RoundedCornerShape(20.dp)
private val CatalogIconShape = RoundedCornerShape(12.dp)
/**
 * Day-first date with a 24-hour time. The zone is applied per call with withZone, because the
 * formatter itself carries no zone and cannot format an Instant without one.
 */
private val CatalogDate: DateTimeFormatter = DateTimeFormatter.ofPattern(
    "dd.MM.yyyy HH:mm",
    Locale.forLanguageTag("tr")
)

/**
 * Shared icon cache with a 6 MiB budget measured in bitmap bytes. Keys are ArchiveArtwork,
 * CatalogArtwork or HttpUrl instances. A 128×128 ARGB_8888 icon costs 65,536 bytes. Entries
 * without a bitmap are charged a flat 8 KiB, so failed archive lookups stay cached without being
 * free.
 */
private val artworkCache = object : LruCache<Any, LoadedArtwork>(6 * 1024 * 1024) {
    override fun sizeOf(key: Any, value: LoadedArtwork): Int {
        return value.bitmap?.allocationByteCount ?: 8 * 1024
    }
}

/**
 * At most four icon downloads or decodes run at once, which keeps a fast scroll through results
 * from flooding the IO pool.
 */
private val artworkNetwork = Dispatchers.IO.limitedParallelism(4)
/**
 * The client is created lazily, on the first icon recovery, so rows with working icon URLs never
 * construct it.
 */
private val artworkCatalog by lazy(::CatalogClient)

// Unit directions of the eight rays drawn around the shader sun icon.
private val sunRays = listOf(
    0f to -1f,
    .71f to -.71f,
    1f to 0f,
    .71f to .71f,
    0f to 1f,
    -.71f to .71f,
    -1f to 0f,
    -.71f to -.71f
)

/**
 * Draws a 50 dp icon tile: the loaded bitmap when one is available, otherwise a tinted vector
 * glyph, a sun for shaders and a cube for other kinds.
 */
@Composable
private fun ContentArtwork(
    kind: ContentKind,
    archive: ArchiveArtwork? = null,
    catalog: CatalogArtwork? = null
) {
    // key restarts the producer whenever the kind, archive or catalog input changes, so a recycled
    // row never keeps the previous item's bitmap.
    val bitmap by key(kind, archive, catalog) {
        produceState<Bitmap?>(null) {
            // With no archive, no URL and no project id there is nothing to load, so the bitmap
            // stays null and only the placeholder is drawn.
            if (archive == null && catalog?.url == null && catalog?.projectId == null) {
                return@produceState
            }
            value = loadArtwork(kind, archive, catalog)
        }
    }
    val shaders = kind == ContentKind.SHADERS
    Box(
        modifier = Modifier
            .size(50.dp)
            .clip(CatalogIconShape)
            .background(
                if (shaders) {
                    MaterialTheme.colorScheme.tertiaryContainer
                } else {
                    MaterialTheme.colorScheme.secondaryContainer
                }
            ),
        contentAlignment = Alignment.Center
    ) {
        val loaded = bitmap
        if (loaded == null) {
            val tint = if (shaders) {
                MaterialTheme.colorScheme.onTertiaryContainer
            } else {
                MaterialTheme.colorScheme.onSecondaryContainer
            }
            Canvas(modifier = Modifier.size(26.dp)) {
                // Glyph coordinates are on a 24-unit grid scaled to the canvas: on a 26 dp canvas
                // one unit is about 1.08 dp and strokes are 1.7 units wide.
                val stroke = size.width / 24f
                if (shaders) {
                    drawCircle(
                        color = tint,
                        radius = stroke * 4.2f,
                        style = Stroke(stroke * 1.7f)
                    )
                    // Each ray runs along its unit direction from 7.5 to 10.5 units from the
                    // centre, leaving a gap outside the 4.2-unit ring.
                    sunRays.forEach { (x, y) ->
                        drawLine(
                            color = tint,
                            start = center + Offset(x * stroke * 7.5f, y * stroke * 7.5f),
                            end = center + Offset(x * stroke * 10.5f, y * stroke * 10.5f),
                            strokeWidth = stroke * 1.7f,
                            cap = StrokeCap.Round
                        )
                    }
                } else {
                    // Hexagonal outline first. The second subpath draws the two top edges meeting
                    // at the centre point (12, 12), then the vertical edge down to the bottom
                    // vertex, which together give the cube outline.
                    val path = Path().apply {
                        moveTo(stroke * 12f, stroke * 2f)
                        lineTo(stroke * 21f, stroke * 7f)
                        lineTo(stroke * 21f, stroke * 17f)
                        lineTo(stroke * 12f, stroke * 22f)
                        lineTo(stroke * 3f, stroke * 17f)
                        lineTo(stroke * 3f, stroke * 7f)
                        close()
                        moveTo(stroke * 3f, stroke * 7f)
                        lineTo(stroke * 12f, stroke * 12f)
                        lineTo(stroke * 21f, stroke * 7f)
                        moveTo(stroke * 12f, stroke * 12f)
                        lineTo(stroke * 12f, stroke * 22f)
                    }
                    drawPath(
                        path = path,
                        color = tint,
                        style = Stroke(
                            width = stroke * 1.7f,
                            cap = StrokeCap.Round
                        )
                    )
                }
            }
        } else {
            Image(
                bitmap = loaded.asImageBitmap(),
                contentDescription = null,
                modifier = Modifier.size(46.dp)
            )
        }
    }
}

/**
 * Tries the archive's embedded icon first, then the catalog URL, and finally a recovered URL.
 * Returns null when every step fails.
 */
private suspend fun loadArtwork(
    kind: ContentKind,
    archive: ArchiveArtwork?,
    catalog: CatalogArtwork?
): Bitmap? {
    if (archive != null) {
        // The archive read runs on the IO dispatcher. Its result is cached even when no icon is
        // found, so a later call with the same archive skips the read and goes straight to the
        // catalog fallback.
        val cached = artworkCache[archive] ?: withContext(Dispatchers.IO) {
            LoadedArtwork(archive.read(::decodeIcon)).also {
                artworkCache.put(archive, it)
            }
        }
        cached.bitmap?.let { return it }
    }
    catalog ?: return null
    // Only icons found through recovery are stored under the catalog key. A hit here skips both
    // the failed original URL and the recovery lookup.
    artworkCache[catalog]?.bitmap?.let { return it }
    return withContext(artworkNetwork) {
        // The direct URL result is cached under the URL by readCatalogArtwork. A success returns
        // immediately from the withContext block.
        catalog.url?.let { url ->
            readCatalogArtwork(catalog, url)
        }?.let { return@withContext it }
        val resolved = artworkCatalog.recoverIcon(kind, catalog) ?: return@withContext null
        // A recovered URL identical to the one just tried would only repeat the same read, so
        // loading stops with null.
        if (resolved == catalog.url) return@withContext null
        readCatalogArtwork(catalog, resolved)?.also {
            artworkCache.put(catalog, LoadedArtwork(it))
        }
    }
}

/**
 * Fetches and decodes one icon URL, caching successes under the URL so rows sharing an icon reuse
 * a single decoded bitmap. A failed fetch or decode returns null and is not cached.
 */
private fun readCatalogArtwork(
    catalog: CatalogArtwork,
    url: HttpUrl
): Bitmap? {
    artworkCache[url]?.bitmap?.let { return it }
    val bytes = catalog.source.readIcon(url) ?: return null
    val bitmap = decodeIcon(bytes) ?: return null
    artworkCache.put(url, LoadedArtwork(bitmap))
    return bitmap
}

/**
 * Two-pass decode: the first pass reads only the dimensions, the second decodes at a reduced
 * sample size. Undecodable data leaves the dimensions non-positive and is rejected by the range
 * check, as are images wider or taller than 4096 px.
 */
private fun decodeIcon(bytes: ByteArray): Bitmap? {
    val bounds = BitmapFactory.Options().apply {
        inJustDecodeBounds = true
    }
    BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
    if (bounds.outWidth !in 1..4096 || bounds.outHeight !in 1..4096) {
        return null
    }
    // The sample size is the largest power of two no greater than the longer side divided by 128,
    // at least 1. A 1000×600 icon gives 1000 / 128 = 7, so the sample is 4 and the result is about
    // 250×150; anything under 256 px decodes at full size.
    val sample = Integer.highestOneBit(maxOf(1, maxOf(bounds.outWidth, bounds.outHeight) / 128))
    return BitmapFactory.decodeByteArray(
        bytes,
        0,
        bytes.size,
        BitmapFactory.Options().apply { inSampleSize = sample }
    )
}
