/*
 * Runs until its coroutine is cancelled. Cancellation is observed at delay or while waiting for
 * the lock.
 */
package com.lorvevik.launch.ui

import androidx.compose.runtime.MutableState
import com.lorvevik.launch.data.DeferredFriendRequest
import com.lorvevik.launch.data.SocialApi
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// Reloads the deferred friend requests every 15 seconds.
internal suspend fun refreshSignedInFriends(
    directoryLock: Mutex,
    api: SocialApi,
    deferred: MutableState<List<DeferredFriendRequest>>,
    deferredError: MutableState<String?>,
) {
    while (true) {
        // Holding directoryLock keeps each reload from overlapping other code that takes the same
        // lock.
        directoryLock.withLock {
            reloadDeferred(api, deferred, deferredError)
        }
        // The delay is outside the lock, so the lock stays free between reloads.
        delay(15_000)
    }
}
