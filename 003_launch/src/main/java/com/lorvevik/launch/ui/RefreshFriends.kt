/*
 * Reloads the social directory, and also the deferred friend requests when the requests tab is
 * selected, all while holding the given mutex so that no other holder of the same lock can run in
 * between.
 */
package com.lorvevik.launch.ui

import androidx.compose.runtime.MutableState
import com.lorvevik.launch.data.DeferredFriendRequest
import com.lorvevik.launch.data.SocialApi
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

private suspend fun refreshFriends(
    directoryLock: Mutex,
    api: SocialApi,
    directory: MutableState<SocialDirectory?>,
    directoryError: MutableState<String?>,
    tab: MutableState<FriendsTab>,
    deferred: MutableState<List<DeferredFriendRequest>>,
    deferredError: MutableState<String?>
) {
    directoryLock.withLock {
        reloadDirectory(api, directory, directoryError)
        // The deferred list is reloaded only on the REQUESTS tab; on any other tab it keeps its
        // last loaded value.
        if (tab.value == FriendsTab.REQUESTS) reloadDeferred(api, deferred, deferredError)
    }
}
