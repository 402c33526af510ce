/*
 * Reads the library entries of one content kind from the store, ready for display.
 */
package com.lorvevik.launch.ui

import com.lorvevik.launch.data.ContentKind
import com.lorvevik.launch.data.ContentLibraryStore
import com.lorvevik.launch.data.LibraryDisplayEntry

internal suspend fun listEntriesForDisplay(
    store: ContentLibraryStore,
    kind: ContentKind
): List<LibraryDisplayEntry> = store.listForDisplay(kind)
