/*
 * Runs a synchronous library change first, then returns the store's freshly listed entries of that
 * kind.
 */
package com.lorvevik.launch.ui

import com.lorvevik.launch.data.ContentKind
import com.lorvevik.launch.data.ContentLibraryStore
import com.lorvevik.launch.data.LibraryDisplayEntry

internal suspend fun changeAndList(
    action: () -> Unit,
    store: ContentLibraryStore,
    kind: ContentKind
): List<LibraryDisplayEntry> {
    action()
    return store.listForDisplay(kind)
}
