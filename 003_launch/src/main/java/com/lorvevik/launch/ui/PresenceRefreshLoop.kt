/*
 * Polls presence forever and publishes either the new value or an error message into Compose
 * state, holding presenceLock so polls never overlap with other holders.
 */
package com.lorvevik.launch.ui

import androidx.compose.runtime.MutableState
import com.lorvevik.launch.data.SocialApi
import com.lorvevik.launch.data.SocialPresence
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// Fetches presence under the lock every 30 seconds; a failure is shown as an error message.
suspend fun presenceRefreshLoop(
    presenceLock: Mutex,
    api: SocialApi,
    presence: MutableState<SocialPresence>,
    presenceError: MutableState<String?>,
) {
    while (true) {
        presenceLock.withLock {
            try {
                presence.value = api.presence()
                // Clearing the error after a success removes a message left by an earlier failure.
                presenceError.value = null
            } catch (e: Exception) {
                // On failure the previous presence value is kept, and only the error changes.
                presenceError.value = socialMessage(e)
            }
        }
        // The lock is released before the wait.
        delay(30_000)
    }
}
