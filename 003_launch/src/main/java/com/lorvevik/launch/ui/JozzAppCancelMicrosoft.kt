/*
 * Exposes the view model's cancelMicrosoft as a no-argument callback through delegation.
 */
package com.lorvevik.launch.ui

import com.lorvevik.launch.LauncherViewModel

private class JozzAppCancelMicrosoft(
    private val receiver: LauncherViewModel,
) : () -> Unit by receiver::cancelMicrosoft
