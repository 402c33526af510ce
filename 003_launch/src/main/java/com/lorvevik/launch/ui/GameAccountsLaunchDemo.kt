/*
 * Exposes the view model's launchDemo as a no-argument callback through delegation.
 */
package com.lorvevik.launch.ui

import com.lorvevik.launch.LauncherViewModel

internal class GameAccountsLaunchDemo(
    private val receiver: LauncherViewModel,
) : () -> Unit by receiver::launchDemo
