/*
 * Polls the voice API for invitations and publishes the first one, or null, into a Compose state
 * while the coroutine is active. The finally block clears the state when the loop ends or is
 * cancelled, so a stale invite never outlives the poller.
 */
package com.lorvevik.launch.ui

import androidx.compose.runtime.MutableState
import com.lorvevik.launch.data.VoiceApi
import com.lorvevik.launch.data.VoiceInvitation
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

private suspend fun CoroutineScope.pollIncomingInvite(voice: VoiceApi, invite: MutableState<VoiceInvitation?>) {
    try {
        while (isActive) {
            // A failed lookup clears the invite; cancellation still propagates.
            invite.value = try {
                voice.invitations(true).firstOrNull()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                null
            }
            // The wait comes after each lookup, so the first check runs at once and later ones
            // every ten seconds.
            delay(10_000L)
        }
    } finally { invite.value = null }
}
