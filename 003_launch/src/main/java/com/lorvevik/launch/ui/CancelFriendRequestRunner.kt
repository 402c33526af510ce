/*
 * Wraps the cancel as a plain no-argument callback for a click handler. Each call builds a fresh
 * CancelFriendRequestSuspend from the captured lock, api, request and states, then passes that
 * suspending work to action.run.
 */
package com.lorvevik.launch.ui

import androidx.compose.runtime.MutableState

import com.lorvevik.launch.data.DeferredFriendRequest
import com.lorvevik.launch.data.SocialApi

import kotlinx.coroutines.sync.Mutex

internal class CancelFriendRequestRunner(
    private val action: SocialAction,
    private val directoryLock: Mutex,
    private val api: SocialApi,
    private val request: DeferredFriendRequest,
    private val directory: MutableState<SocialDirectory>,
    private val directoryError: MutableState<String>,
    private val deferred: MutableState<List<DeferredFriendRequest>>,
    private val deferredError: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        action.run {
            // A new suspend object is built on every click, so nothing is carried over from one
            // press to the next.
            CancelFriendRequestSuspend(
                directoryLock,
                api,
                request,
                directory,
                directoryError,
                deferred,
                deferredError,
            )()
        }
    }
}
