/*
 * Builds a drawer panel for a voice call, with a header row showing the call target's label and a
 * close button, a scrolling participant list, and the call controls beneath it. All three parts
 * read from the same state, so a new VoiceCallState value recomposes the header, list and controls
 * together.
 */
package com.lorvevik.launch.ui

import android.graphics.Bitmap
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.lorvevik.launch.data.VoiceApi
import com.lorvevik.launch.game.VoiceCall
import com.lorvevik.launch.game.VoiceCallState

@Composable
private fun VoiceCallDrawerContent(
    state: State<VoiceCallState>,
    api: VoiceApi,
    skins: Map<String, Bitmap>,
    call: VoiceCall,
    drawerOpen: MutableState<Boolean>,
) {
    Column(
        modifier = Modifier.padding(vertical = 4.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = state.value.target?.label ?: "Sesli görüşme",
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleSmall,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            IconButton(
                onClick = { drawerOpen.value = true },
                shape = LauncherButtonShape,
                content = { Icon(Icons.Filled.Close, null) },
            )
        }
        // weight(1f) lets the list take the column height left over after the header and controls,
        // which keeps the controls below the list.
        LazyColumn(modifier = Modifier
            .weight(1f)
            .padding(horizontal = 8.dp)) {
            // Participant rows are added by voiceParticipants, using the same api and skins this
            // drawer receives.
            voiceParticipants(state.value, api, skins)
        }
        VoiceCallControls(state.value, call, modifier = Modifier.fillMaxWidth())
    }
}
