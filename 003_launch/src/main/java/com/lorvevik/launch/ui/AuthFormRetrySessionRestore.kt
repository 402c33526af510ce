/*
 * Exposes the view model's retrySessionRestore as a no-argument function object through
 * delegation.
 */
package com.lorvevik.launch.ui

import com.lorvevik.launch.LauncherViewModel

internal class AuthFormRetrySessionRestore(
    private val receiver: LauncherViewModel,
) : () -> Unit by receiver::retrySessionRestore
