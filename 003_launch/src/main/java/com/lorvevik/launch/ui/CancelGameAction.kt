/*
 * A no-argument function object; each invocation calls the view model's cancelGame.
 */
package com.lorvevik.launch.ui

import com.lorvevik.launch.LauncherViewModel

class CancelGameAction(private val viewModel: LauncherViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.cancelGame()
    }
}
