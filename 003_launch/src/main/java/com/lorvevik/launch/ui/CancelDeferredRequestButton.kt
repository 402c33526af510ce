/*
 * Renders a cancel button that withdraws one deferred friend request, then reloads the directory
 * and deferred lists into the given state holders, all inside the shared action and the directory
 * mutex.
 */
package com.lorvevik.launch.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.lorvevik.launch.data.DeferredFriendRequest
import com.lorvevik.launch.data.SocialApi

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class CancelDeferredRequestButton(
    private val action: SocialAction,
    private val directoryLock: Mutex,
    private val api: SocialApi,
    private val request: DeferredFriendRequest,
    private val directory: MutableState<SocialDirectory?>,
    private val directoryError: MutableState<String?>,
    private val deferred: MutableState<List<DeferredFriendRequest>>,
    private val deferredError: MutableState<String?>,
) {
    @Composable
    operator fun invoke() {
        // Read on every recomposition, so the button is disabled while the shared action reports
        // busy.
        val enabled = !action.busy
        // The lambda is rebuilt only when one of these four keys changes; the state holders it
        // writes are those captured when it was built.
        val onClick: () -> Unit = remember(action, directoryLock, api, request) {
            {
                action.run {
                    directoryLock.withLock {
                        try {
                            // If the cancel throws, both reloads still run and the exception then
                            // leaves withLock.
                            api.cancelDeferredRequest(request.requestKey)
                        } finally {
                            // Both lists are reloaded whether or not the cancel went through.
                            reloadDirectory(api, directory, directoryError)
                            reloadDeferred(api, deferred, deferredError)
                        }
                    }
                }
            }
        }
        TextButton(onClick, enabled = enabled) { Text("İptal et") }
    }
}
