/*
 * Exposes the view model's cancelGame as a no-argument callback through delegation.
 */
package com.lorvevik.launch.ui

import com.lorvevik.launch.LauncherViewModel

internal class JozzAppCancelGame(
    private val receiver: LauncherViewModel,
) : () -> Unit by receiver::cancelGame
