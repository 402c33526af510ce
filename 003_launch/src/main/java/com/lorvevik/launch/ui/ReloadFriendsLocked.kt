/*
 * Reloads the social directory while holding a mutex, and also reloads deferred friend requests,
 * but only when the requests tab is selected. Holding the lock keeps this reload from interleaving
 * with other work that takes the same mutex.
 */
package com.lorvevik.launch.ui

import androidx.compose.runtime.MutableState
import com.lorvevik.launch.data.DeferredFriendRequest
import com.lorvevik.launch.data.SocialApi
import kotlinx.coroutines.sync.Mutex

internal class ReloadFriendsLocked(
    private val directoryLock: Mutex,
    private val api: SocialApi,
    private val directory: MutableState<SocialDirectory?>,
    private val directoryError: MutableState<String?>,
    private val tab: MutableState<FriendsTab>,
    private val deferred: MutableState<List<DeferredFriendRequest>>,
    private val deferredError: MutableState<String?>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        directoryLock.lock()
        try {
            reloadDirectory(api, directory, directoryError)
            if (tab.value == FriendsTab.REQUESTS) reloadDeferred(api, deferred, deferredError)
        } finally {
            // The unlock sits in finally so a failing reload never leaves the mutex held, which
            // would suspend every later caller.
            directoryLock.unlock()
        }
    }
}
