/*
 * A (Boolean) -> Unit that passes its flag unchanged to the view model's rememberLogin.
 */
package com.lorvevik.launch.ui

import com.lorvevik.launch.LauncherViewModel

class RememberLoginAction(private val viewModel: LauncherViewModel) : (Boolean) -> Unit {
    override fun invoke(remember: Boolean) {
        viewModel.rememberLogin(remember)
    }
}
