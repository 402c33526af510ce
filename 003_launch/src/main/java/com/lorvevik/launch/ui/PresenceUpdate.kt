/*
 * Sends a presence change to the server and stores the returned presence, clearing any earlier
 * presence error on success.
 */
package com.lorvevik.launch.ui

import androidx.compose.runtime.MutableState
import com.lorvevik.launch.data.SocialApi
import com.lorvevik.launch.data.SocialPresence
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

private suspend fun updatePresence(
    presenceLock: Mutex,
    api: SocialApi,
    status: SocialPresence,
    presence: MutableState<SocialPresence>,
    presenceError: MutableState<String?>,
) {
    // The lock serializes updates, so presence ends up holding the reply to the last call to
    // finish.
    presenceLock.withLock {
        // If setPresence throws, neither state is changed and the exception reaches the caller.
        val updated = api.setPresence(status)
        presence.value = updated
        presenceError.value = null
    }
}
