/*
 * Sends a friend request and then reloads the directory, all while holding directoryLock. Because
 * the whole sequence runs under the mutex, it never overlaps other work guarded by the same lock.
 */
package com.lorvevik.launch.ui

import androidx.compose.runtime.MutableState
import com.lorvevik.launch.data.DeferredFriendRequest
import com.lorvevik.launch.data.SocialApi
import com.lorvevik.launch.data.SocialDiscoveryUser
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal suspend fun refreshAfterRequest(
    user: SocialDiscoveryUser,
    directoryLock: Mutex,
    api: SocialApi,
    directory: MutableState<SocialDirectory?>,
    directoryError: MutableState<String?>,
    tab: MutableState<FriendsTab>,
    deferred: MutableState<List<DeferredFriendRequest>>,
    deferredError: MutableState<String?>,
) = directoryLock.withLock {
    api.requestFriend(user)
    reloadDirectory(api, directory, directoryError)
    // Deferred requests are reloaded only while the Requests tab is showing.
    if (tab.value == FriendsTab.REQUESTS) reloadDeferred(api, deferred, deferredError)
}
