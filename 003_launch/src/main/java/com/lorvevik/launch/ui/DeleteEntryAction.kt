/*
 * A delete click handler for one entry. It deletes nothing itself and only stores the file name as
 * pending deletion for whatever observes that state.
 */
package com.lorvevik.launch.ui

import androidx.compose.runtime.MutableState
import com.lorvevik.launch.data.LibraryDisplayEntry

internal class DeleteEntryAction(
    private val entry: LibraryDisplayEntry,
    private val pendingDeletion: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        pendingDeletion.value = entry.file.name
    }
}
