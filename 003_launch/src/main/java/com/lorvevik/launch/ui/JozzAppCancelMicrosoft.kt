/*
 * Exposes the view model's cancelMicrosoft as a no-argument callback through delegation.
 */
package com.lorvevik.launch.ui

import com.lorvevik.launch.LauncherViewModel

internal class JozzAppCancelMicrosoft(
    private val receiver: LauncherViewModel,
) : () -> Unit by receiver::cancelMicrosoft
