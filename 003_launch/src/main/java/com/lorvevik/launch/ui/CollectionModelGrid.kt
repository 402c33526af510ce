/*
 * Compose building blocks for a collection screen: a row with a grid of selectable model tiles
 * beside a larger character preview panel. CollectionModelLayout measures the width it is given,
 * decides whether the layout is compact and passes that flag to the preview slot. The grid slot is
 * usually filled by CollectionModelGrid, whose tiles are CollectionModelTile cards, and the
 * preview slot by CollectionCharacterPanel around a CollectionBaseCharacter. Selection state lives
 * with the caller: tiles only show the selected flag and report taps through onPreview.
 */
package com.lorvevik.launch.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

@Composable
fun CollectionModelLayout(
    modifier: Modifier = Modifier,
    preview: @Composable (Modifier, Boolean) -> Unit,
    grid: @Composable (Modifier) -> Unit
) {
    BoxWithConstraints(modifier) {
        // Font scale is clamped to 1..1.5, so small fonts never lower the compact threshold and
        // huge fonts never raise it past 615dp. At scale 1.3 the threshold is 533dp, so a
        // 500dp-wide box counts as compact.
        val fontScale = LocalDensity.current.fontScale.coerceIn(1f, 1.5f)
        val compact = maxWidth < 410.dp * fontScale
        val gap = if (compact) 4.dp else 10.dp
        Row(horizontalArrangement = Arrangement.spacedBy(gap), modifier = Modifier.fillMaxSize()) {
            // The width left after the gap is split 3:2. At 500dp wide and compact (4dp gap), the
            // grid gets 297.6dp and the preview 198.4dp.
            grid(Modifier.weight(3f).fillMaxHeight())
            preview(Modifier.weight(2f).fillMaxHeight(), compact)
        }
    }
}

@Composable
fun <T> CollectionModelGrid(
    entries: List<T>,
    itemKey: (T) -> Any,
    modifier: Modifier = Modifier,
    empty: String? = null,
    tile: @Composable (T) -> Unit
) {
    // The adaptive cells fit as many columns of at least 104dp as the width allows, counting the
    // 8dp spacing. A 300dp width gives (300+8)/(104+8) = 2 columns.
    LazyVerticalGrid(
        columns = GridCells.Adaptive(104.dp),
        modifier = modifier.selectableGroup(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // The message appears only when the list is empty and a text was given. With a null text,
        // an empty list draws nothing. The item spans the whole row, so the message is never
        // squeezed into one cell.
        if (entries.isEmpty() && empty != null) {
            item(span = { GridItemSpan(maxLineSpan) }) {
                Text(
                    empty,
                    Modifier.padding(8.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
        // Keys come from itemKey and must be unique within the list, as the lazy grid requires.
        items(entries, key = itemKey) { tile(it) }
    }
}

@Composable
fun CollectionModelTile(
    title: String,
    status: String,
    selected: Boolean,
    onPreview: () -> Unit,
    enabled: Boolean = true,
    model: @Composable (Modifier) -> Unit
) {
    val colors = MaterialTheme.colorScheme
    Surface(
        shape = MaterialTheme.shapes.medium,
        color = if (selected) colors.secondaryContainer else colors.surfaceContainerHigh,
        contentColor = if (selected) colors.onSecondaryContainer else colors.onSurface,
        border = BorderStroke(1.dp, if (selected) colors.primary else colors.outlineVariant)
    ) {
        Column(
            Modifier.fillMaxWidth()
                .selectable(selected, enabled = enabled, role = Role.Button, onClick = onPreview)
                .padding(7.dp),
            verticalArrangement = Arrangement.spacedBy(3.dp)
        ) {
            Box(
                Modifier.fillMaxWidth().height(72.dp),
                contentAlignment = Alignment.Center
            ) { model(Modifier.fillMaxSize()) }
            Text(
                title,
                style = MaterialTheme.typography.titleSmall,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
                minLines = 2
            )
            Text(
                status,
                style = MaterialTheme.typography.labelSmall,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2
            )
        }
    }
}

@Composable
fun CollectionCharacterPanel(
    title: String,
    status: String?,
    compact: Boolean,
    modifier: Modifier = Modifier,
    action: (@Composable () -> Unit)? = null,
    character: @Composable (Modifier) -> Unit
) {
    Surface(modifier, shape = MaterialTheme.shapes.medium, color = MaterialTheme.colorScheme.surfaceContainer) {
        val panelPadding = if (compact) 4.dp else 8.dp
        BoxWithConstraints(
            Modifier.fillMaxSize().padding(panelPadding)
        ) {
            // The details area reserves up to 64dp but never more than 60% of the height.
            val detailsHeight = 64.dp.coerceAtMost(maxHeight * 0.6f)
            // The model height is the smallest of three limits. For 300dp high, 150dp wide, 8dp
            // padding: 168, 247.5 and 228 give 168. At 80dp high, details take 48dp and the third
            // limit gives 24dp; the floor at zero stops it going negative.
            val modelHeight = minOf(
                maxHeight * 0.56f,
                maxWidth * 1.65f,
                (maxHeight - detailsHeight - panelPadding).coerceAtLeast(0.dp)
            )
            Column(verticalArrangement = Arrangement.spacedBy(panelPadding), modifier = Modifier.fillMaxSize()) {
                character(Modifier.fillMaxWidth().height(modelHeight))
                // The details take whatever height is left and scroll, so a long title, status or
                // action is never clipped.
                Column(Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()), Arrangement.spacedBy(2.dp)) {
                    Text(title, style = if (compact) MaterialTheme.typography.labelMedium else MaterialTheme.typography.titleSmall)
                    if (status != null) Text(status, style = if (compact) MaterialTheme.typography.labelSmall else MaterialTheme.typography.bodySmall)
                    action?.invoke()
                }
            }
        }
    }
}

/** Falls back to the remembered default skin when the preview has none, and never animates. */
@Composable
fun CollectionBaseCharacter(character: WardrobePreview, modifier: Modifier) {
    CharacterPreview(modifier, character.skin ?: rememberDefaultPreviewSkin(), character.slim)
}
