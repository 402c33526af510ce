/*
 * Shows a modal dialog built from a VoiceCallState snapshot and sends device choices back through
 * VoiceCall, so the call changes the selection and this UI only redraws from new state. Dismissal
 * and the confirm button both just call onClose.
 */
package com.lorvevik.launch.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lorvevik.launch.game.VoiceCall
import com.lorvevik.launch.game.VoiceCallState

// Audio settings dialog: lists the input and output devices and shows any error.
@Composable
private fun VoiceAudioSettings(state: VoiceCallState, call: VoiceCall, onClose: () -> Unit) {
    val audio = state.audio
    // Tapping outside and pressing "Bitti" both call onClose. The dialog keeps no state of its
    // own, so closing it discards nothing.
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = {
            TextButton(onClick = onClose, shape = LauncherButtonShape) { Sc(13) { Text("Bitti") } }
        },
        title = { Sc(16, FontWeight.SemiBold) { Text("Ses ayarları") } },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp),
                modifier = Modifier.verticalScroll(rememberScrollState()),
            ) {
                // The input callback drops a null id, so selectInput is only ever called with a
                // non-null device.
                VoiceDevicePicker(
                    "Mikrofon",
                    audio.activeInput,
                    audio.inputs,
                    audio.preferredInput,
                    false,
                ) { id -> if (id != null) call.selectInput(id) }
                // selectOutput is passed directly, unlike the input picker, so any id the picker
                // emits, including null, reaches the call unchanged.
                VoiceDevicePicker(
                    "Ses çıkışı",
                    audio.activeOutput,
                    audio.outputs,
                    audio.preferredOutput,
                    true,
                    call::selectOutput,
                )
                // The error line appears only while audio.error is non-null, in the error colour
                // below both pickers.
                audio.error?.let { error ->
                    Text(error, color = MaterialTheme.colorScheme.error)
                }
            }
        },
    )
}
