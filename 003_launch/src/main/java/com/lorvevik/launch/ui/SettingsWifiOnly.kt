/*
 * Passes each Boolean it receives straight to the view model's wifiOnly through delegation.
 */
package com.lorvevik.launch.ui

import com.lorvevik.launch.LauncherViewModel

internal class SettingsWifiOnly(
    private val viewModel: LauncherViewModel,
) : (Boolean) -> Unit by viewModel::wifiOnly
