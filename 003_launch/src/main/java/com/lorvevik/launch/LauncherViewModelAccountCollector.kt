/*
 * Adapts a UiState collector so that each incoming state is converted by wardrobeAccount and
 * passed on, one emission per state.
 */
package com.lorvevik.launch

import com.lorvevik.launch.data.WardrobeAccount

import kotlinx.coroutines.flow.FlowCollector

internal class LauncherViewModelAccountCollector(private val downstream: FlowCollector<WardrobeAccount?>) : FlowCollector<UiState> {
    override suspend fun emit(value: UiState) {
        downstream.emit(wardrobeAccount(value))
    }
}
