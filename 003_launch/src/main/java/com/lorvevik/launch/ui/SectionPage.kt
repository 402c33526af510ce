/*
 * Shows a column of section buttons beside the content for the selected label, keeping the choice
 * across recreation.
 */
package com.lorvevik.launch.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue

@Composable
fun SectionPage(labels: List<String>, content: @Composable (String) -> Unit) {
    // labels must be non-empty, since first() throws otherwise, both here and in the fallback.
    var selected by rememberSaveable { mutableStateOf(labels.first()) }
    // Fall back to the first label when the saved selection is no longer offered.
    val currentLabel = if (selected in labels) selected else labels.first()

    LauncherSectionPane(
        navigation = {
            labels.forEach { label ->
                LauncherSectionButton(
                    label = label,
                    selected = label == currentLabel,
                    onClick = { selected = label },
                )
            }
        },
        content = {
            key(currentLabel) {
                // Keying by label discards the previous section's composition state on each
                // switch, so sections never share remembered values.
                content(currentLabel)
            }
        },
    )
}
