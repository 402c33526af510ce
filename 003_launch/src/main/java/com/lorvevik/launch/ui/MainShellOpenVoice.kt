/*
 * Forwards each VoiceTarget it receives to the view model's openVoice by delegating the function
 * type.
 */
package com.lorvevik.launch.ui

import com.lorvevik.launch.LauncherViewModel
import com.lorvevik.launch.data.VoiceTarget

internal class MainShellOpenVoice(
    private val viewModel: LauncherViewModel,
) : (VoiceTarget) -> Unit by viewModel::openVoice
