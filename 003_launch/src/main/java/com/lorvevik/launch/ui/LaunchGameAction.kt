/*
 * A no-argument function object; each invocation calls the view model's launchGame.
 */
package com.lorvevik.launch.ui

import com.lorvevik.launch.LauncherViewModel

class LaunchGameAction(private val viewModel: LauncherViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.launchGame()
    }
}
