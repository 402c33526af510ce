/*
 * Cold flow of wardrobe accounts: each collect call collects the UiState source again through
 * LauncherViewModelAccountCollector, which converts every state before forwarding it.
 */
package com.lorvevik.launch

import com.lorvevik.launch.data.WardrobeAccount

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class LauncherViewModelAccountFlow(
    private val source: Flow<UiState>,
) : Flow<WardrobeAccount?> {
    override suspend fun collect(collector: FlowCollector<WardrobeAccount?>) {
        source.collect(LauncherViewModelAccountCollector(collector))
    }
}
