/*
 * Shows a drawer at the right edge of the screen for an active voice call: a narrow toggle tab
 * and, while it is open, a panel with the participant content. The call state is collected from
 * VoiceCall, and nothing is drawn unless the user has a self entry and the phase is IN_ROOM. The
 * open flag, the audio-settings flag and a map cache are all keyed to the account id, so switching
 * accounts resets them. The panel content gets the audio-settings state holder itself, so it can
 * read or change the flag that composes VoiceAudioSettings.
 */
package com.lorvevik.launch.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lorvevik.launch.R
import com.lorvevik.launch.data.AccountApi
import com.lorvevik.launch.data.VoiceApi
import com.lorvevik.launch.game.VoiceCall
import com.lorvevik.launch.game.VoiceCallPhase
import com.lorvevik.launch.game.VoiceCallState

@Composable
fun VoiceCallDrawer(
    api: AccountApi,
    call: VoiceCall,
    modifier: Modifier = Modifier,
) {
    // Collection pauses while the lifecycle is below STARTED, and each new VoiceCallState triggers
    // a recomposition.
    val state by call.state.collectAsStateWithLifecycle()
    // Only shown while connected to a room.
    if (state.self == null || state.phase != VoiceCallPhase.IN_ROOM) return
    // Only built after the early return, so leaving the room drops this instance and re-entering
    // builds a new one.
    val voiceApi = remember(api) { VoiceApi(api) }

    // Keyed to the API and this account.
    val accountId = state.self!!.id
    // A plain map, not Compose state, so writing to it never causes a recomposition.
    val playedEndedCalls = remember(voiceApi, accountId) { mutableMapOf<String, String?>() }

    // Whether the participant panel is open; saved per account.
    var expanded by rememberSaveable(accountId) { mutableStateOf(false) }
    // Uses remember rather than rememberSaveable, so unlike expanded it resets on configuration
    // change. The MutableState is kept whole so it can be passed down to the panel.
    val showAudioSettingsState = remember(accountId) { mutableStateOf(false) }
    var showAudioSettings by showAudioSettingsState

    if (showAudioSettings) {
        VoiceAudioSettings(
            state = state,
            call = call,
            onClose = { showAudioSettings = false },
        )
    }

    BoxWithConstraints(
        modifier = modifier.fillMaxSize(),
        // Anchored to the right edge of the screen.
        contentAlignment = Alignment.CenterEnd,
    ) {
        // Half the available space, capped.
        val openWidth = minOf(maxWidth / 2, 300.dp)
        // With a maxWidth of 400dp, openWidth is 200dp, the tab is 36dp and the panel is 164dp.
        val tabWidth = minOf(openWidth, 36.dp)
        // With a maxHeight of 500dp this gives 250dp, and with 1000dp the cap of 360dp applies.
        val columnMaxHeight = minOf(maxHeight / 2, 360.dp)

        // The toggle tab, followed by the panel while it is open.
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            Surface(
                shape = LauncherButtonShape,
                color = MaterialTheme.colorScheme.secondaryContainer,
            ) {
                IconButton(
                    onClick = { expanded = !expanded },
                    modifier = Modifier.width(tabWidth),
                    shape = LauncherButtonShape,
                ) {
                    Icon(
                        painter = painterResource(
                            if (expanded) R.drawable.voice_drawer_close
                            else R.drawable.voice_drawer_open,
                        ),
                        contentDescription = if (expanded) "Katılımcıları gizle" else "Katılımcıları göster",
                        tint = MaterialTheme.colorScheme.onSecondaryContainer,
                    )
                }
            }

            if (expanded) {
                Surface(
                    modifier = Modifier
                        .width(maxOf(openWidth - tabWidth, 0.dp))
                        .heightIn(max = columnMaxHeight),
                    shape = MaterialTheme.shapes.medium,
                    color = MaterialTheme.colorScheme.surfaceContainerHigh,
                    shadowElevation = 4.dp,
                ) { drawerSurfaceContent(state, voiceApi, playedEndedCalls, call, showAudioSettingsState) }
            }
        }
    }
}
