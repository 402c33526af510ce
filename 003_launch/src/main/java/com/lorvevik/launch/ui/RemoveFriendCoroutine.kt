/*
 * Runs one friend removal as a suspending step under the directory mutex, which AcceptFriendAction
 * also receives, so the reload reflects the server state right after this removal.
 */
package com.lorvevik.launch.ui

import androidx.compose.runtime.MutableState
import com.lorvevik.launch.data.SocialApi
import com.lorvevik.launch.data.SocialFriend
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// Removes the friend and reloads the directory while holding the directory lock.
internal class RemoveFriendCoroutine(
    private val directoryLock: Mutex,
    private val api: SocialApi,
    private val friend: SocialFriend,
    private val directory: MutableState<SocialDirectory?>,
    private val directoryError: MutableState<String?>
) {
    /**
     * withLock suspends until the lock is free and releases it even on failure; if removeFriend
     * throws, reloadDirectory is skipped.
     */
    suspend operator fun invoke() = directoryLock.withLock {
        api.removeFriend(friend.userId)
        reloadDirectory(api, directory, directoryError)
    }
}
