/*
 * Adapts the view model into a (VoiceTarget) -> Unit that hands each target unchanged to
 * openVoice.
 */
package com.lorvevik.launch.ui

import com.lorvevik.launch.LauncherViewModel
import com.lorvevik.launch.data.VoiceTarget

class OpenVoiceAction(private val viewModel: LauncherViewModel) : (VoiceTarget) -> Unit {
    override fun invoke(target: VoiceTarget) {
        viewModel.openVoice(target)
    }
}
