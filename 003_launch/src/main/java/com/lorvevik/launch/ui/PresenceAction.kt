/*
 * A (String) -> Unit passing each string unchanged to the view model's presence.
 */
package com.lorvevik.launch.ui

import com.lorvevik.launch.LauncherViewModel

class PresenceAction(private val viewModel: LauncherViewModel) : (String) -> Unit {
    override fun invoke(presence: String) {
        viewModel.presence(presence)
    }
}
