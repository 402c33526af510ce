/*
 * A (Boolean) -> Unit that passes its flag unchanged to the view model's reducedMotion.
 */
package com.lorvevik.launch.ui

import com.lorvevik.launch.LauncherViewModel

class ReducedMotionAction(private val viewModel: LauncherViewModel) : (Boolean) -> Unit {
    override fun invoke(reduced: Boolean) {
        viewModel.reducedMotion(reduced)
    }
}
