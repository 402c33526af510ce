/*
 * A no-argument function object; each invocation calls the view model's cancelMicrosoft.
 */
package com.lorvevik.launch.ui

import com.lorvevik.launch.LauncherViewModel

class CancelMicrosoftAction(private val viewModel: LauncherViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.cancelMicrosoft()
    }
}
