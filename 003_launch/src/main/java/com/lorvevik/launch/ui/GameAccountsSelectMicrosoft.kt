/*
 * Exposes the view model's selectMicrosoft as a no-argument callback through delegation.
 */
package com.lorvevik.launch.ui

import com.lorvevik.launch.LauncherViewModel

internal class GameAccountsSelectMicrosoft(
    private val receiver: LauncherViewModel,
) : () -> Unit by receiver::selectMicrosoft
