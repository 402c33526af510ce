/*
 * Draws one row of the incoming-invitation list: the calling friend's label with a fixed message,
 * and a join button. The class captures everything the row needs once, so a lazy list can call
 * invoke for each index. Pressing the button passes those captured values to joinVoiceCall,
 * together with a consent built from the invitation's friend and id.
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

internal class VoiceScreenItemContent(
    private val items: List<VoiceInvitation>,
    private val canJoin: Boolean,
    private val foreground: Boolean,
    private val canChoose: Boolean,
    private val lifecycle: Lifecycle,
    private val pending: MutableState<VoiceConsent?>,
    private val state: State<VoiceCallState>,
    private val micError: MutableState<String?>,
    private val context: Context,
    private val call: VoiceCall,
    private val permissions: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws here.
        val invitation = items[index]
        Row(
            Modifier
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight makes the label take the remaining width, which pushes the button to the
            // end of the row.
            Text(
                "${invitation.friend.label} seni arıyor",
                Modifier.weight(1f),
            )
            // The button is enabled only when canJoin, foreground and canChoose are all true.
            val enabled =
                canJoin && foreground && canChoose
            val onJoin = run {
                // The click lambda is remembered against all of its inputs, including the
                // invitation. The button keeps the same callback across recompositions until one
                // of those inputs changes.
                androidx.compose.runtime.remember(
                    canJoin,
                    lifecycle,
                    context,
                    call,
                    permissions,
                    pending,
                    state,
                    micError,
                    invitation
                ) {
                    {
                        // A fresh VoiceConsent is built from the invitation's friend and id on
                        // each click.
                        joinVoiceCall(
                            canJoin,
                            lifecycle,
                            context,
                            call,
                            permissions,
                            pending,
                            state,
                            micError,
                            VoiceConsent(invitation.friend, invitation.id)
                        )
                    }
                }
            }
            Button(
                onJoin,
                enabled = enabled,
                shape = LauncherButtonShape,
            ) {
                Text("Üyeye katıl")
            }
        }
    }
}
