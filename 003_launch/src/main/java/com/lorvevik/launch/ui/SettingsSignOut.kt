/*
 * Exposes the view model's signOut as a no-argument callback through delegation.
 */
package com.lorvevik.launch.ui

import com.lorvevik.launch.LauncherViewModel

internal class SettingsSignOut(
    private val viewModel: LauncherViewModel,
) : () -> Unit by viewModel::signOut
