/*
 * A no-argument function object; each call forwards to the view model's signOut.
 */
package com.lorvevik.launch.ui

import com.lorvevik.launch.LauncherViewModel

class SignOutAction(private val viewModel: LauncherViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.signOut()
    }
}
