/*
 * Exposes the view model's signInMicrosoft as a no-argument callback through delegation.
 */
package com.lorvevik.launch.ui

import com.lorvevik.launch.LauncherViewModel

internal class GameAccountsSignInMicrosoft(
    private val receiver: LauncherViewModel,
) : () -> Unit by receiver::signInMicrosoft
