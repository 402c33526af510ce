/*
 * Cold flow of user-id and profile-check pairs: every collect call collects the UiState source
 * again through LauncherViewModelUserCollector.
 */
package com.lorvevik.launch

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class LauncherViewModelUserFlow(
    private val source: Flow<UiState>,
) : Flow<Pair<String?, Boolean>> {
    override suspend fun collect(collector: FlowCollector<Pair<String?, Boolean>>) {
        source.collect(LauncherViewModelUserCollector(collector))
    }
}
