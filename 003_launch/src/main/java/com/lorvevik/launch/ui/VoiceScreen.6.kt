/*
 * Builds the in-call part of the voice screen: a row of mute, deafen and leave buttons, and
 * lazy-list rows for the local user, each peer and an optional failure hint. Both parts read a
 * single VoiceCallState snapshot and send user actions to VoiceCall, so what the buttons show
 * always comes from state, never from local toggle values. Participant rows are added only when
 * the state has a self member.
 */
package com.lorvevik.launch.ui

import android.graphics.Bitmap
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.FilledTonalIconToggleButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import com.lorvevik.launch.R
import com.lorvevik.launch.data.VoiceApi
import com.lorvevik.launch.game.VoiceCall
import com.lorvevik.launch.game.VoiceCallState
import com.lorvevik.launch.game.VoicePeerStatus

@Composable
private fun VoiceCallControls(state: VoiceCallState, call: VoiceCall, modifier: Modifier) {
    Row(modifier = modifier, verticalAlignment = Alignment.CenterVertically) {
        // Deafening also shows as muted, so the mic button looks off while deafened even if muted
        // is false.
        val muted = state.muted || state.deafened
        // The boolean passed to onCheckedChange is ignored; the click only calls call.mute(), and
        // the checked look updates when new state arrives. The button is disabled while deafened,
        // so mute cannot be changed then.
        FilledTonalIconToggleButton(
            checked = muted,
            onCheckedChange = { call.mute() },
            modifier = Modifier.weight(1f),
            enabled = !state.deafened,
            shape = LauncherButtonShape,
        ) {
            Icon(
                painter = painterResource(if (muted) R.drawable.voice_mic_off else R.drawable.voice_mic),
                contentDescription = if (muted) "Mikrofonu aç" else "Mikrofonu sessize al",
            )
        }

        FilledTonalIconToggleButton(
            checked = state.deafened,
            onCheckedChange = { call.deafen() },
            modifier = Modifier.weight(1f),
            shape = LauncherButtonShape,
        ) {
            Icon(
                painter = painterResource(
                    if (state.deafened) R.drawable.voice_headphones_off else R.drawable.voice_headphones,
                ),
                contentDescription = if (state.deafened) "Görüşme sesini aç" else "Görüşme sesini kapat",
            )
        }
        // Each of the three buttons has weight 1f, so they split the row width equally.
        FilledIconButton(
            onClick = { call.stop() },
            modifier = Modifier.weight(1f),
            shape = LauncherButtonShape,
            colors = IconButtonDefaults.filledIconButtonColors(
                containerColor = MaterialTheme.colorScheme.error,
                contentColor = MaterialTheme.colorScheme.onError,
            ),
        ) {
            Icon(Icons.Default.CallEnd, contentDescription = "Çıkış için sesten ayrıl")
        }
    }
}

private fun LazyListScope.voiceParticipants(
    state: VoiceCallState,
    api: VoiceApi,
    skins: Map<String, Bitmap>,
) {
    // With no self member, nothing is added, not even peers or the hint.
    val self = state.self ?: return
    // Keys must be unique in the lazy list, so the self id must not match any peer member id.
    item(key = self.id) {
        // The first matching case wins: a user who is deafened, muted and speaking shows the
        // deafened text.
        val status = when {
            state.deafened -> "Ses kapalı"
            state.muted -> "Mikrofon sessizde"
            state.localSpeaking -> "Konuşuyor"
            else -> "Odada"
        }
        VoiceParticipant(
            api,
            self.id,
            self,
            "${self.nickname} (sen)",
            status,
            state.localSpeaking,
            skins,
        )
    }
    items(state.peers, key = { it.member.id }) { peer ->
        val status = when (peer.status) {
            VoicePeerStatus.CONNECTING -> "Bağlanıyor…"
            VoicePeerStatus.CONNECTED -> if (peer.speaking) "Konuşuyor" else "Bağlandı"
            VoicePeerStatus.DISCONNECTED -> "Bağlantı kesildi"
            VoicePeerStatus.FAILED -> "Bağlantı kurulamadı"
        }
        // self.id is passed for peers as well as for the local row.
        VoiceParticipant(api, self.id, peer.member, peer.member.nickname, status, peer.speaking, skins)
    }
    // The hint is shown once if any peer failed, however many did; its text depends on
    // relayAvailable.
    if (state.peers.any { it.status == VoicePeerStatus.FAILED }) {
        item {
            Text(
                if (state.relayAvailable) {
                    "Yeniden denemek için ayrılıp tekrar katıl."
                } else {
                    "Bu ağda ses bağlantısı için TURN gerekebilir."
                },
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
