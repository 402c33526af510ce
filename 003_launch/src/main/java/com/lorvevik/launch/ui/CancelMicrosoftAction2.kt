/*
 * Forwards exactly like CancelMicrosoftAction: each invocation calls the view model's
 * cancelMicrosoft.
 */
package com.lorvevik.launch.ui

import com.lorvevik.launch.LauncherViewModel

class CancelMicrosoftAction2(private val viewModel: LauncherViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.cancelMicrosoft()
    }
}
