/*
 * Delegates to the same cancelMicrosoft as JozzAppCancelMicrosoft, so both behave identically.
 */
package com.lorvevik.launch.ui

import com.lorvevik.launch.LauncherViewModel

internal class JozzAppCancelMicrosoftOther(
    private val receiver: LauncherViewModel,
) : () -> Unit by receiver::cancelMicrosoft
