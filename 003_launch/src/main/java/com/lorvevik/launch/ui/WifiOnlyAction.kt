/*
 * A (Boolean) -> Unit forwarding its flag unchanged to the view model's wifiOnly.
 */
package com.lorvevik.launch.ui

import com.lorvevik.launch.LauncherViewModel

class WifiOnlyAction(private val viewModel: LauncherViewModel) : (Boolean) -> Unit {
    override fun invoke(wifiOnly: Boolean) {
        viewModel.wifiOnly(wifiOnly)
    }
}
