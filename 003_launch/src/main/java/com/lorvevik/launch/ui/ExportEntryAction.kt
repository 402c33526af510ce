/*
 * A function object that a row can hold as its export click handler, keeping the entry and the
 * shared states it writes to.
 */
package com.lorvevik.launch.ui

import android.content.ActivityNotFoundException
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import com.lorvevik.launch.data.LibraryDisplayEntry

// Marks the entry as pending export and opens the picker; the mark is cleared again if no picker is available.
internal class ExportEntryAction(
    private val entry: LibraryDisplayEntry,
    private val exportPicker: ManagedActivityResultLauncher<String, Uri>,
    private val pendingExport: MutableState<String?>,
    private val message: MutableState<LibraryMessage?>
) : () -> Unit {
    override fun invoke() {
        // This is set before launching so the row's enabled check already sees an export in
        // progress.
        pendingExport.value = entry.file.name
        try {
            exportPicker.launch(entry.file.name)
        } catch (_: ActivityNotFoundException) {
            // Clearing the name enables the rows again, since they stay disabled while it is set.
            pendingExport.value = null
            message.value = LibraryMessage("Bu cihazda dosya seçici açılamadı.", true)
        }
    }
}
