/*
 * Composable Recall button for one deferred friend request. It is disabled while action.busy is
 * true, and it sends clicks to a remembered CancelFriendRequestRunner, which does the cancel and
 * both reloads.
 */
package com.lorvevik.launch.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.lorvevik.launch.data.DeferredFriendRequest
import com.lorvevik.launch.data.SocialApi

import kotlinx.coroutines.sync.Mutex

internal class CancelFriendRequestButton(
    private val action: SocialAction,
    private val directoryLock: Mutex,
    private val api: SocialApi,
    private val request: DeferredFriendRequest,
    private val directory: MutableState<SocialDirectory>,
    private val directoryError: MutableState<String>,
    private val deferred: MutableState<List<DeferredFriendRequest>>,
    private val deferredError: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        val enabled = !action.busy
        // The runner is keyed only on action, lock, api and request. It is rebuilt when one of
        // those changes, and the four MutableState holders stay as they were captured at that
        // build.
        val onClick = remember(action, directoryLock, api, request) {
            CancelFriendRequestRunner(
                action = action,
                directoryLock = directoryLock,
                api = api,
                request = request,
                directory = directory,
                directoryError = directoryError,
                deferred = deferred,
                deferredError = deferredError,
            )
        }
        TextButton(
            onClick = onClick,
            enabled = enabled,
        ) {
            Text("Recall")
        }
    }
}
