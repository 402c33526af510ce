/*
 * Cancels one deferred friend request and then reloads the directory and the deferred list into
 * their Compose states. All of this runs under one mutex, so other code that locks the same
 * directoryLock cannot run between the cancel and the refresh.
 */
package com.lorvevik.launch.ui

import androidx.compose.runtime.MutableState

import com.lorvevik.launch.data.DeferredFriendRequest
import com.lorvevik.launch.data.SocialApi

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class CancelFriendRequestSuspend(
    private val directoryLock: Mutex,
    private val api: SocialApi,
    private val request: DeferredFriendRequest,
    private val directory: MutableState<SocialDirectory>,
    private val directoryError: MutableState<String>,
    private val deferred: MutableState<List<DeferredFriendRequest>>,
    private val deferredError: MutableState<String>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        directoryLock.withLock {
            val cancelError = runCatching {
                api.cancelDeferredRequest(request.requestKey)
            }.exceptionOrNull()
            // Both lists are reloaded even when the cancel failed; the failure is rethrown afterwards.
            reloadDirectory(api, directory, directoryError)
            reloadDeferred(api, deferred, deferredError)
            // The saved cancel failure comes out only after both reloads have run, and withLock
            // still releases the mutex as the failure propagates.
            cancelError?.let { throw it }
        }
    }
}
