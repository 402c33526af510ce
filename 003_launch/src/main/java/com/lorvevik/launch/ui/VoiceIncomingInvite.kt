/*
 * Keeps a shared invite state in step with the voice service. It shows only the first pending
 * invitation and asks again every ten seconds until the coroutine is cancelled.
 */
package com.lorvevik.launch.ui

import androidx.compose.runtime.MutableState
import com.lorvevik.launch.data.VoiceApi
import com.lorvevik.launch.data.VoiceInvitation
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/** Polls the first incoming invitation every 10 seconds and clears it once polling stops. */
internal suspend fun CoroutineScope.voiceIncomingInvite(
    voice: VoiceApi,
    invite: MutableState<VoiceInvitation?>
) {
    try {
        while (isActive) {
            val pending = try {
                voice.invitations(true)
                    .firstOrNull()
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the loop stops. Any other failure becomes null,
                // which hides the invite until a later request succeeds.
                throw e
            } catch (e: Exception) {
                null
            }
            invite.value = pending
            delay(10_000)
        }
    } finally {
        invite.value = null
    }
}
