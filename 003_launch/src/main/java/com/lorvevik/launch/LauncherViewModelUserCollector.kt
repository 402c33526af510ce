/*
 * Converts each UiState into a pair: the user id, which may be null, and whether a hub profile is
 * present and did not fail.
 */
package com.lorvevik.launch

import kotlinx.coroutines.flow.FlowCollector

internal class LauncherViewModelUserCollector(private val downstream: FlowCollector<Pair<String?, Boolean>>) : FlowCollector<UiState> {
    override suspend fun emit(value: UiState) {
        downstream.emit(value.user?.id to (value.hubProfile != null && !value.hubProfileFailed))
    }
}
