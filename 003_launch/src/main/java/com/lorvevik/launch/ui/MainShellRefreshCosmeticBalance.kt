/*
 * Turns the view model's refreshCosmeticBalance into a plain no-argument callback through a
 * hand-written invoke instead of delegation.
 */
package com.lorvevik.launch.ui

import com.lorvevik.launch.LauncherViewModel

internal class MainShellRefreshCosmeticBalance(
    private val viewModel: LauncherViewModel,
) : () -> Unit {
    // The returned Job is discarded.
    override fun invoke() {
        viewModel.refreshCosmeticBalance()
    }
}
