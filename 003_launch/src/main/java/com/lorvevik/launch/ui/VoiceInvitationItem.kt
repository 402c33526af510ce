/*
 * Renders one incoming invitation row: the caller's label with a message that they are calling,
 * and a button that starts joining. The class holds everything joinVoice needs, so the list can
 * call it for each index. A click builds a VoiceConsent from the invitation's friend and id. The
 * button is enabled only if joining is allowed, the app is in the foreground and no consent is
 * pending. Because pending is shared, one pending consent disables every row.
 */
package com.lorvevik.launch.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import com.lorvevik.launch.data.VoiceInvitation
import com.lorvevik.launch.game.VoiceCall
import com.lorvevik.launch.game.VoiceCallState

private class VoiceInvitationItem(
    private val items: List<VoiceInvitation>,
    private val canJoin: Boolean,
    private val foreground: Boolean,
    private val lifecycle: Lifecycle,
    private val pending: MutableState<VoiceConsent?>,
    private val state: State<VoiceCallState>,
    private val micError: MutableState<String?>,
    private val context: Context,
    private val call: VoiceCall,
    private val permissions: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must come from this same items list; an index past its end throws.
        val invitation = items[index]
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight makes the text take the free width, which keeps the button at the row's
            // end.
            Text("${invitation.friend.label} seni arıyor", Modifier.weight(1f))
            Button(
                { joinVoice(canJoin, lifecycle, context, call, permissions, pending, state, micError, VoiceConsent(invitation.friend, invitation.id)) },
                enabled = canJoin && foreground && pending.value == null
            ) { VoiceButtonLabel() }
        }
    }
}
