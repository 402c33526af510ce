/*
 * Shows the most recent incoming friend invitation from VoiceApi as a one-row strip whose button
 * calls onOpenInbox. The composable checks, in order, that the user is signed in, that presence is
 * not DND and that an invitation exists, and it collects the invite flow only while the lifecycle
 * is at least STARTED.
 */
package com.lorvevik.launch.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle
import com.lorvevik.launch.data.AccountApi
import com.lorvevik.launch.data.SocialPresence
import com.lorvevik.launch.data.VoiceApi
import com.lorvevik.launch.data.VoiceInvitation

/**
 * A thin inline strip that surfaces one incoming friend invitation, with a button to open the inbox.
 *
 * Renders nothing while signed out, while the user is in do-not-disturb, or while there is no
 * invitation to show.
 */
@Composable
fun VoiceIncomingInvite(api: AccountApi, signedIn: Boolean, onOpenInbox: () -> Unit) {
    if (!signedIn) return
    // Hide while the user's presence is do-not-disturb.
    val presence by api.socialPresence.status.collectAsStateWithLifecycle()
    // Because these returns come before the remember calls, leaving the signed-in, non-DND state
    // drops the remembered VoiceApi and invitation, so the strip starts empty again on return.
    if (presence == SocialPresence.DND) return

    val voiceApi = remember(api) { VoiceApi(api) }
    val lifecycleOwner = LocalLifecycleOwner.current.lifecycle
    // Keyed on voiceApi, so a new api yields a fresh VoiceApi and resets the invitation to null.
    var invitation by remember(voiceApi) { mutableStateOf<VoiceInvitation?>(null) }

    // Collect invitations only while the lifecycle is at least started.
    LaunchedEffect(voiceApi, lifecycleOwner) {
        // Collection is cancelled below STARTED and incomingInvites() is called anew on each
        // restart; the last invitation stays shown meanwhile.
        lifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
            voiceApi.incomingInvites().collect { invitation = it }
        }
    }

    val invite = invitation ?: return
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the label the leftover width so the button keeps its natural size.
        Text(
            text = "${invite.friend.label} seni arıyor",
            modifier = Modifier.weight(1f),
        )
        TextButton(onClick = onOpenInbox, shape = LauncherButtonShape) {
            Text("Davetleri gör")
        }
    }
}
