/*
 * Renders the trailing button for one blocked peer. The button only records the peer in a shared
 * state holder, and the unblock itself is left to whatever reads that state.
 */
package com.lorvevik.launch.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.lorvevik.launch.data.SocialPeer

internal class BlockedUserActions(
    private val peer: SocialPeer,
    private val action: SocialAction,
    private val unblock: MutableState<SocialPeer?>
) {
    /**
     * The button is disabled while the shared action reports busy, so no peer can be recorded
     * during a running request.
     */
    @Composable
    operator fun invoke() {
        // Marks the peer as pending unblock
        TextButton(
            onClick = { unblock.value = peer },
            enabled = !action.busy
        ) {
            Text("Engeli kaldır")
        }
    }
}
