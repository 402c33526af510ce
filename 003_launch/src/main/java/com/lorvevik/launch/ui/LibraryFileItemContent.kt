/*
 * Supplies item content for a lazy list of library files. For each index it looks up the entry and
 * draws a LibraryFileRow, passing it an enabled flag and remembered export and delete handlers.
 */
package com.lorvevik.launch.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.lorvevik.launch.data.ContentKind
import com.lorvevik.launch.data.LibraryDisplayEntry

class LibraryFileItemContent(
    private val items: List<LibraryDisplayEntry>,
    private val kind: ContentKind,
    private val wide: Boolean,
    private val busy: Boolean,
    private val pendingExport: MutableState<String?>,
    private val exportPicker: ManagedActivityResultLauncher<String, Uri>,
    private val pendingDeletion: MutableState<String?>,
    private val message: MutableState<LibraryMessage?>
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val entry = items[index]
        LibraryFileRow(
            entry,
            kind,
            wide,
            !busy && pendingExport.value == null,
            remember(pendingExport, entry, exportPicker) {
                ExportEntryAction(entry, exportPicker, pendingExport, message)
            },
            remember(pendingDeletion, entry) { DeleteEntryAction(entry, pendingDeletion) }
        )
    }
}
