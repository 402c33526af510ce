/*
 * Suspending step that accepts a friend request and then reloads the directory so the new friend
 * appears, all while holding the directory mutex.
 */
package com.lorvevik.launch.ui

import androidx.compose.runtime.MutableState
import com.lorvevik.launch.data.SocialApi
import com.lorvevik.launch.data.SocialFriend
import kotlinx.coroutines.sync.Mutex

internal class AcceptFriendAndReload(
    private val directoryLock: Mutex,
    private val api: SocialApi,
    private val friend: SocialFriend,
    private val directory: MutableState<SocialDirectory?>,
    private val directoryError: MutableState<String?>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        directoryLock.lock()
        try {
            // If this call throws, the reload is skipped and the exception propagates once finally
            // has released the mutex.
            api.acceptFriend(friend.userId)
            reloadDirectory(api, directory, directoryError)
        } finally {
            directoryLock.unlock()
        }
    }
}
