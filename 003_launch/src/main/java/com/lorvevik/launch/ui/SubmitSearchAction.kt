/*
 * Wraps the top-level submitSearch call in a function object, capturing the focus manager and the
 * search screen's state holders. This gives the search field or button one stable handler.
 */
package com.lorvevik.launch.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import com.lorvevik.launch.data.CatalogProject

internal class SubmitSearchAction(
    private val focus: FocusManager,
    private val offset: MutableState<Int>,
    private val nextOffset: MutableState<Int>,
    private val projects: MutableState<List<CatalogProject>>,
    private val searchError: MutableState<String?>,
    private val downloadMessage: MutableState<Pair<String, LibraryMessage>?>,
    private val searchText: MutableState<String>,
    private val query: MutableState<String>,
    private val searching: MutableState<Boolean>,
    private val catalogRetry: MutableState<Int>
) : () -> Unit {
    override fun invoke() {
        // The states are passed as references, so whatever submitSearch changes in them is seen by
        // every holder of the same state objects.
        submitSearch(
            focus,
            offset,
            nextOffset,
            projects,
            searchError,
            downloadMessage,
            searchText,
            query,
            searching,
            catalogRetry
        )
    }
}
