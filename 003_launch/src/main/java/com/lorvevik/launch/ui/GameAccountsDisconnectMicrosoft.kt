/*
 * Exposes the view model's disconnectMicrosoft as a no-argument callback through delegation.
 */
package com.lorvevik.launch.ui

import com.lorvevik.launch.LauncherViewModel

internal class GameAccountsDisconnectMicrosoft(
    private val receiver: LauncherViewModel,
) : () -> Unit by receiver::disconnectMicrosoft
