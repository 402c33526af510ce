/*
 * Passes each Boolean it receives straight to the view model's reducedMotion through delegation.
 */
package com.lorvevik.launch.ui

import com.lorvevik.launch.LauncherViewModel

internal class SettingsReducedMotion(
    private val viewModel: LauncherViewModel,
) : (Boolean) -> Unit by viewModel::reducedMotion
