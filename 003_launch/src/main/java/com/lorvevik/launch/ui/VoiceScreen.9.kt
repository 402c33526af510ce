/*
 * Renders a labelled dropdown for choosing a voice audio device. The button shows the current
 * preference, and menu picks reach the caller through onSelected as a device id, or null for
 * automatic. Only the open flag is local state; the caller owns the selection and passes it back
 * as selectedId.
 */
package com.lorvevik.launch.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import com.lorvevik.launch.game.VoiceAudioDevice

// Picker for a voice audio device: offers an optional automatic choice and the available devices,
// and shows the device currently in use.
@Composable
private fun VoiceDevicePicker(
    title: String,
    usedDevice: String?,
    devices: List<VoiceAudioDevice>,
    selectedId: Int?,
    showAutomatic: Boolean,
    onSelected: (Int?) -> Unit
) {
    var open by remember { mutableStateOf(false) }
    // If selectedId matches no listed device, selected is null. With selectedId 5 and ids [1, 2],
    // the button shows the prefixed automatic label.
    val selected = devices.firstOrNull { it.id == selectedId }
    val selectedLabel = selected?.label ?: "Android seçimi"
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(title, style = MaterialTheme.typography.titleSmall)
        Box(contentAlignment = Alignment.TopStart) {
            // With no devices the button is disabled and no menu is composed, so open only becomes
            // true when there is something to pick.
            OutlinedButton(
                onClick = { open = true },
                enabled = devices.isNotEmpty(),
                shape = LauncherButtonShape
            ) {
                Text(
                    if (selectedId == null) {
                        selectedLabel
                    } else {
                        "Tercih · $selectedLabel"
                    }
                )
            }
            if (devices.isNotEmpty()) {
                DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
                    if (showAutomatic) {
                        // Without showAutomatic, this menu can only report a listed device id,
                        // never null.
                        DropdownMenuItem(
                            text = { Text("Android seçimi") },
                            onClick = {
                                open = false
                                onSelected(null)
                            }
                        )
                    }
                    devices.forEach { device ->
                        DropdownMenuItem(
                            text = { Text(device.label) },
                            onClick = {
                                open = false
                                onSelected(device.id)
                            }
                        )
                    }
                }
            }
        }
        // This caption reflects usedDevice alone, not selectedId. A null here means no active
        // device was reported, not that automatic was chosen.
        Text(
            usedDevice?.let { "Kullanılan aygıt · $it" } ?: "Android etkin aygıtı bildirmedi.",
            style = MaterialTheme.typography.bodySmall
        )
    }
}
