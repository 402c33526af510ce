/*
 * Draws one library-file row of a lazy list, picked by index, and connects its export and delete
 * actions to shared Compose state. Actions are turned off while busy is set or while
 * pendingExportState holds a value, so no row can be acted on during a pending export.
 */
package com.lorvevik.launch.ui

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.lorvevik.launch.data.ContentKind
import com.lorvevik.launch.data.LibraryDisplayEntry

class LibraryFileItem(
    private val items: List<LibraryDisplayEntry>,
    private val kind: ContentKind,
    private val wide: Boolean,
    private val busy: Boolean,
    private val pendingExportState: MutableState<ExportLibraryFilePicker.PendingExport?>,
    private val exportPicker: ManagedActivityResultLauncher<*, *>,
    private val pendingDeletionState: MutableState<LibraryDisplayEntry?>,
    private val messageState: MutableState<LibraryMessage?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be within items, or the lookup throws.
        val entry = items[index]
        LibraryFileRow(
            entry = entry,
            kind = kind,
            wide = wide,
            actionsEnabled = !busy && pendingExportState.value == null,
            onExport = remember(pendingExportState, entry, exportPicker) {
                // Remembered per entry and picker, so recompositions reuse one export action until
                // a key changes.
                ExportLibraryEntryAction(entry, exportPicker, pendingExportState, messageState)
            },
            onDelete = remember(pendingDeletionState, entry) {
                // Rebuilt only when the entry or the deletion state holder changes.
                DeleteLibraryEntryAction(entry, pendingDeletionState)
            },
        )
    }
}
